/*
 * Builds a Swing panel that lets the user pick sensor platforms, a phenomenon and a subset of
 * positions, send them to an IntamapInterpolator, and then control how the resulting interpolation
 * is drawn. The constructor registers the panel with the interpolator, builds the titled
 * sub-panels top to bottom, and finally calls updateGUI to copy the renderer's state into the
 * widgets. Requests go from doInterpolation, which picks positions through IntamapUtils, to the
 * interpolator. Results come back through update, which appends a history entry and passes the
 * selected interpolation to the shared renderer. Visualisation widgets write straight to that
 * renderer, and updateGUI reads its state back, disabling those settings while the renderer is not
 * valid. Status messages build up, newest first, in a single HTML label.
 */
package org.n52.ifgicopter.sensorVis.intamap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.n52.ifgicopter.sensorVis.SensorVis;
import org.n52.ifgicopter.sensorVis.api.IInterpolation;
import org.n52.ifgicopter.sensorVis.api.IInterpolationRenderer;
import org.n52.ifgicopter.sensorVis.api.IInterpolationSubscriber;
import org.n52.ifgicopter.sensorVis.api.ISensorPlatform;
import org.n52.ifgicopter.sensorVis.api.ISensorPosition;
import org.n52.ifgicopter.sensorVis.util.ComboBoxTooltipRenderer;
import org.n52.ifgicopter.sensorVis.util.Utils;

/**
 * The raw JComboBox, JList and DefaultListModel types used throughout would otherwise raise
 * unchecked-call warnings on every addItem and addElement.
 */
@SuppressWarnings("unchecked")
public class IntamapInterpolationPanel extends JPanel implements IInterpolationSubscriber {

	/**
	 * One entry of the history combo box. The (Date, String) constructor makes a placeholder with
	 * no interpolation, used for the "most recent" entry. The other constructor wraps a received
	 * interpolation. getCurrentInterpolation tells the two apart by whether d is null.
	 */
	private static class InterpolationHistoryItem {
		public Date d;
		/**
		 * Each item has its own formatter, which shows only the time of day, so an entry reads
		 * like "14:05:09 | temperature -- report text".
		 */
		private SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
		public IInterpolation interpolation;
		public String text;

		public InterpolationHistoryItem(Date d, String text) {
			this.d = d;
			this.text = text;
		}

		public InterpolationHistoryItem(IInterpolation interpolation) {
			// The time is cloned so that this item's key stays fixed even if the interpolation's
			// own Date object changes later. The key is used for lookups through
			// getInterpolation(d).
			d = (Date) interpolation.getTime().clone();
			text = interpolation.getObservedProperty() + " -- " + interpolation.getReport();
			this.interpolation = interpolation;
		}

		/**
		 * Builds the HTML tooltip shown for this entry in the history list. It reads
		 * interpolation, so it only works on items made by the interpolation constructor; update
		 * calls it inside a try block and logs any failure.
		 */
		public String getReport() {
			StringBuilder sb = new StringBuilder();
			sb.append("<html>");
			sb.append("<p><b>");
			sb.append(interpolation.getObservedProperty());
			sb.append("</b></p>");
			sb.append("<p><b>Time</b>: ");
			sb.append(interpolation.getTime());
			sb.append("<br /><b>Height, Width</b>: ");
			sb.append(interpolation.getHeight());
			sb.append(", ");
			sb.append(interpolation.getWidth());
			sb.append("<br /><b>Report</b>: ");
			sb.append(interpolation.getReport());
			sb.append("<br /><b>Files</b>: ");
			// Arrays.toString renders the file array as "[a, b]", or as "null" if getFiles returns
			// null.
			sb.append(Arrays.toString(interpolation.getFiles()));
			sb.append("</p>");
			sb.append("<p>");
			// list all request parameters
			Map<String, String> parameters = interpolation.getParameters();
			// Every request parameter becomes a line of the form "key: value", with the key in
			// bold; an empty map leaves an empty paragraph.
			for (Map.Entry<String, String> entry : parameters.entrySet()) {
				sb.append("<b>");
				sb.append(entry.getKey());
				sb.append("</b>: ");
				sb.append(entry.getValue());
				sb.append("<br />");
			}
			sb.append("</p>");
			sb.append("</html>");
			return sb.toString();
		}

		@Override
		public String toString() {
			// Placeholder items have no date, so only their text is shown, with no time prefix.
			if (d == null) return text;
			return format.format(d) + " | " + text;
		}
	}

	/**
	 * Combo box entry that pairs a phenomenon name with the number of selected platforms that
	 * report it. getSelectedObservedProperty reads only observedProperty and ignores the count.
	 */
	private class ObservedPropertyItem {
        protected String observedProperty;
        protected int frequency = 0;

		public ObservedPropertyItem(String observedProperty, int frequency) {
            this.observedProperty = observedProperty;
            this.frequency = frequency;
        }

        @Override
        public String toString() {
        	String s = observedProperty;
        	// For example, "temperature" with frequency 3 is shown as "temperature (3 sensors)",
        	// while a frequency of 1 shows the bare name.
        	if (frequency > 1) s += " (" + frequency + " sensors)";
        	return s;
        }
    }
	
	/**
	 * Opens a small context menu on the status label with entries to clear the log or to insert a
	 * divider.
	 */
	private class StatusLabelMouseListener extends MouseAdapter {
		protected JLabel label;
		
		public StatusLabelMouseListener(JLabel statusLabel) {
			label = statusLabel;
		}
		
		public void mouseClicked(java.awt.event.MouseEvent e) {
			// Only the third mouse button opens the menu; every other click is ignored.
			if (e.getButton() != MouseEvent.BUTTON3) return;
				{
				// create menu entry to clear the status message
				final JPopupMenu menu = new JPopupMenu("Status Context Menu");
				// Clearing empties the label text, and because addStatusMessage rebuilds the log
				// from the label's current text, all earlier messages are gone for good.
				JMenuItem clearItem = new JMenuItem("Clear");
				clearItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						SwingUtilities.invokeLater(new Runnable() { public void run() {
							label.setText("");
						} });
					}
				});
				menu.add(clearItem);
				// creates entry to add a horizontal divider
				JMenuItem dividerItem = new JMenuItem("Add Divider");
				// The divider goes through addStatusMessage, which recognises DIVIDER by string
				// equality and inserts it without a timestamp.
				dividerItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						SwingUtilities.invokeLater(new Runnable() { public void run() {
							addStatusMessage(IntamapInterpolationPanel.DIVIDER);
						} });
					}
				});
				menu.add(dividerItem);
				// show the menu
				menu.show(statusLabel, e.getX(), e.getY());
			}
		};
	}

	/**
	 * Shared logger; debug output is guarded by isDebugEnabled where the message is built from
	 * arrays or objects.
	 */
	static Log log = LogFactory.getLog(IntamapInterpolationPanel.class);

	/**
	 * Its null date makes getCurrentInterpolation follow the newest interpolation. The trailing
	 * spaces widen the prototype display value set in getHistoryPanel, which sizes the history
	 * combo box.
	 */
	private static final Object MOST_RECENT_INTERPOLATION_ITEM = new InterpolationHistoryItem(null, "[most recent interpolation]              ");
	/**
	 * Placeholder shown in the phenomenon combo box until a real platform is added. It is a plain
	 * String, not an ObservedPropertyItem.
	 */
	private static final Object NO_OBS_PROP_ITEM = "[no phenomenon]";

	/**
	 * Placeholder that fills the sensor list until the first platform arrives; doInterpolation
	 * treats a selection of only this entry as no selection.
	 */
	private static final String NO_SENSORS_ELEMENT = "[no sensors available]";

	/**
	 * Converts between the integer opacity slider and the renderer's fractional opacity. A slider
	 * value of 35 becomes 35 / 100.0 = 0.35, and updateGUI maps 0.35 back to ceil(35.0) = 35.
	 */
	private static final double OPACITY_SLIDER_FACTOR = 100.0;
	private static final long serialVersionUID = 5629959232727943761L;

	/**
	 * doAutomaticInterpolation switches the automatic button between this text and the stop text,
	 * depending on the interpolator's automatic flag.
	 */
	private static final String AUTOMATIC_BUTTON_TEXT_START = "Start Automatic Interpolation";
	private static final String AUTOMATIC_BUTTON_TEXT_STOP = "Stop Automatic Interpolation ";

	/**
	 * addStatusMessage compares its argument against this exact string to decide whether to add a
	 * rule instead of a timestamped paragraph.
	 */
	private static final String DIVIDER = "<hr noshade size=1>";
	
	/**
	 * HTML tooltip for the hue button, describing the 0–360 degree hue scale that the two hue
	 * sliders use.
	 */
	private static final String HUE_BUTTON_TOOLTIP = "" +
			"<html>" +
				"<b>Hue selection on scale 0—360°</b><br />" +
				"<img  src=\"http://upload.wikimedia.org/wikipedia/commons/thumb/a/ad/HueScale.svg/200px-HueScale.svg.png\">" +
				"<br />" +
				"<font size=\"-2\">Source: http://en.wikipedia.org/wiki/File:HueScale.svg</font>" +
			"</html>";
	
	/**
	 * Padding in pixels for the empty border around each titled sub-panel and for the insets of
	 * the status label.
	 */
	private static final int INNER_PANEL_BORDER = 3;


	private JButton automaticInterpolationButton;

	private JCheckBox chckbxAdjustOpacity;

	private JCheckBox chckbxHighlightUsedPositions;


	private JComboBox colorVisualVariableComboBox;

	private JCheckBox drawInteriorCheckBox;

	private JCheckBox drawOutlineCheckBox;

	private JComboBox historyComboBox;

	private ComboBoxTooltipRenderer historyComboBoxRenderer;

	private JButton hueButton;

	private JPanel huePanel;

	private JPanel interpolationSettingsPanel;

	/**
	 * Source of service and method lists and of all interpolation requests; the panel registers
	 * with it as a subscriber.
	 */
	private IntamapInterpolator interpolator;

	private JLabel lblColorVariable;

	private JLabel lblOpacity;

	private JLabel lblObservedProperty;

	private JLabel lblPositions;

	protected JSlider maxHueSlider;
	private JCheckBox meanCheckBox;

	private JComboBox methodsComboBox;
	
	protected JSlider minHueSlider;
	private JPanel opacityPanel;
	
	protected JSlider opacitySlider;
	
	protected JSpinner outlineWidthSpinner;
	
	private JComboBox observedPropertyComboBox;
	
	private final ButtonGroup positionsButtonGroup = new ButtonGroup();

	private JPanel positionsPanel;

	private JCheckBox probabilityGTCheckBox;

	private JTextField probabilityGTField;

	private JCheckBox quantileCheckBox;
	private JTextField quantileField;

	private JRadioButton rdbtnAll;

	private JRadioButton rdbtnBeginEnd;

	private JRadioButton rdbtnVisible;

	private JRadioButton rdbtnVisibleAndManual;

	/**
	 * Renderer shared by all visualisation controls. Widgets write settings to it, and updateGUI
	 * reads them back.
	 */
	private IInterpolationRenderer renderer;

	protected JButton abortButton;

	private JButton requestInterpolationButton;
	
	private JCheckBox saveTiffCheckBox;
	
	private JPanel sensorPanel;
	private JPanel sensorSettingsPanel;
	private JList sensorsList;

	private DefaultListModel sensorsListModel;
	
	private JComboBox servicesComboBox;
	
	/**
	 * The label's HTML text is the only place status messages are stored; addStatusMessage reads
	 * and rewrites it as a whole.
	 */
	protected JLabel statusLabel = new JLabel("");
	private JPanel statusPanel;
	protected JScrollPane statusScrollPane;
	/**
	 * Locale-dependent medium time format used for the timestamp in front of each status message.
	 */
	private DateFormat statusTimeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
	
	private JComboBox timeoutComboBox;
	
	private JCheckBox varianceCheckBox;

	private JPanel visualisationSettingsPanel;

	/**
	 * Sub-panels are created in a fixed order because later steps depend on widgets made earlier.
	 * The sensor list and the phenomenon combo box come from getSensorSettingsPanel, and the final
	 * updateGUI needs the visualisation and hue widgets to exist.
	 */
	public IntamapInterpolationPanel(IntamapInterpolator interpolator, IInterpolationRenderer renderer) {
		this.interpolator = interpolator;
		// From here on the interpolator can call update(...) for each new interpolation.
		this.interpolator.registerSubscriber(this);
		this.renderer = renderer;

		// setup UI
		this.setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS));
		
		JPanel container = new JPanel();
		BoxLayout layout = new BoxLayout(container, javax.swing.BoxLayout.Y_AXIS);
		container.setLayout(layout);
		container.setBorder(new CompoundBorder(
				BorderFactory.createEmptyBorder(INNER_PANEL_BORDER, INNER_PANEL_BORDER, INNER_PANEL_BORDER, INNER_PANEL_BORDER), 
				new TitledBorder("INTAMP Data Interpolation")));

		JPanel infoPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		infoPanel.add(new JLabel("Send current values to INTAMAP server and show an interpolation."));
		container.add(infoPanel);
		
		// Each sub-panel is added in turn to a vertical BoxLayout, so this sequence sets the
		// top-to-bottom order on screen.
		container.add(getSensorSettingsPanel());
		container.add(getInterpolationSettingsPanel());
		container.add(getOtherSettingsPanel());
		container.add(getVisualisationSettingsPanel());
		container.add(getHistoryPanel());
		container.add(getStatusPanel());
		
		// The whole stack sits in a scroll pane so it stays reachable when the panel is shorter
		// than its content.
		JScrollPane scrollPane = new JScrollPane(container);
		this.add(scrollPane);

		statusLabel.addMouseListener(new StatusLabelMouseListener(statusLabel));
		// Brings the visualisation widgets in line with the renderer right away; if the renderer
		// is not yet valid, these settings start disabled.
		updateGUI(getRenderer());
	}
	
	/**
	 * Removes the "no sensors" placeholder, appends the platform, and selects it if it is the only
	 * entry, so the list again has a selection.
	 */
	protected void addSensorPlatform(ISensorPlatform sensorPlatform) {
		if (sensorsListModel.contains(NO_SENSORS_ELEMENT)) sensorsListModel.removeElement(NO_SENSORS_ELEMENT);
		sensorsListModel.addElement(sensorPlatform);
		// A size of 1 here means the platform just added is the only entry, because the
		// placeholder was removed above.
		if (sensorsListModel.getSize() == 1) {
			// as this is the first added sensor platform, select it now to restore "never empty" selection before setup
			sensorsList.setSelectedIndex(0);
		}
		// Only the first item is checked, which is where getSensorSettingsPanel put the
		// placeholder.
		if (NO_OBS_PROP_ITEM.equals(getObservedPropertyComboBox().getItemAt(0))) {
			// item is a place holder for GUI setup, remove it now so repeated additions do not remove actual interpolation options
			getObservedPropertyComboBox().removeItem(NO_OBS_PROP_ITEM);
		}
	}

	/**
	 * Prepends a timestamped paragraph, or a divider, to the existing log. For example, a label
	 * holding "<html><p>A</p></html>" with new message B becomes
	 * "<html><p><i>time:</i>\tB</p><p>A</p></html>".
	 */
	protected void addStatusMessage(String msg) {
		final StringBuilder sb = new StringBuilder();
		// remove top level HTML tags from old text
		String oldText = statusLabel.getText().replaceAll("<(/)*html>", "");
		// prepare new status message
		sb.append("<html>");
		if (msg.equals(DIVIDER)) {
			// add simple divider
			sb.append(DIVIDER);
		}
		else {
			// add simple paragraph containing timestamp and new message
			sb.append("<p><i>");
			sb.append(statusTimeFormat.format(new Date()));
			sb.append(":</i>\t");
			sb.append(msg);
			sb.append("</p>");
		}
		// re-add old text
		sb.append(oldText);
		sb.append("</html>");
		
		// add status message to log on Swing event dispatch thread
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				statusLabel.setText(sb.toString());
				// scroll to the top where the new status message is shown
				statusScrollPane.getVerticalScrollBar().setValue(0);
			}
		});
	}
	
	/**
	 * Start/Stop automatic interpolation
	 */
	protected void doAutomaticInterpolation() {
		// Flips the interpolator's automatic mode and passes it the selected phenomenon. Button
		// text and status message are updated later on the event thread from the new flag, and the
		// manual request button is enabled only while automatic mode is off.
		final IntamapInterpolator i = getInterpolator();

		// getSelectedObservedProperty casts the selected item to ObservedPropertyItem, so a real
		// phenomenon entry must be selected in the combo box.
		i.setInterpolateAutomatically(!i.isInterpolateAutomatically(), getSelectedObservedProperty());
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (i.isInterpolateAutomatically()) {
					getAutomaticInterpolationButton().setText(AUTOMATIC_BUTTON_TEXT_STOP);
					addStatusMessage("Interpolating new data for " + getSelectedObservedProperty());
				} else {
					getAutomaticInterpolationButton().setText(AUTOMATIC_BUTTON_TEXT_START);
					addStatusMessage("Stopped automatic interpolation.");
				}
			}
		});
		// While the interpolator runs automatically, manual requests are blocked by disabling
		// their button.
		getRequestInterpolationButton().setEnabled(!getInterpolator().isInterpolateAutomatically());
	}

	/**
	 * Checks that at least one real platform is selected, then sends the request to the
	 * interpolator using the position subset chosen with the radio buttons.
	 */
	protected void doInterpolation() {
		int selIdxs[] = getSensorsList().getSelectedIndices();
		// No selection at all, or a selection of only the placeholder, ends here with the status
		// message "No sensor selected!" and no request is sent.
		if (selIdxs.length == 0 || (selIdxs.length == 1 && getSensorsList().getSelectedValue() != null &&
				getSensorsList().getSelectedValue().equals(NO_SENSORS_ELEMENT))) {
			if (log.isDebugEnabled()) log.debug("NO_SENSOR or no sensor selected");
			addStatusMessage("No sensor selected!");
		}
		else {
			if (log.isDebugEnabled()) log.debug("Indexes of sensors selected for interpolation: " + Arrays.toString(selIdxs));

			// prepare temporal data for interpolation
			ArrayList<ISensorPlatform> selectedPlatforms = getSelectedSensorPlatforms();
			IntamapInterpolator i = getInterpolator();
			String obsProp = getSelectedObservedProperty();

			// use all observations
			if (getRdbtnAll().isSelected()) {
				log.debug("Interpolate with ALL positions.");
				i.interpolate(selectedPlatforms, obsProp);
			}
			// use only the beginnings and ends of the wanted discrete set
			else if (getRdbtnBeginEnd().isSelected()) {
				log.debug("Interpolate with BEGIN/END positions.");
				// Begin and end positions are computed separately and passed as two collections;
				// the tooltip on this option says the range between them may contain breaks.
				Collection<ISensorPosition> begins = IntamapUtils.findBegins(selectedPlatforms);
				Collection<ISensorPosition> ends = IntamapUtils.findEnds(selectedPlatforms);
				i.interpolate(selectedPlatforms, obsProp, begins, ends);
			}
			// use the used positions with all invisible ones removed
			else if (getRdbtnVisibleAndManual().isSelected()) {
				log.debug("Interpolate with VISIBLE and MANUAL positions.");
				// Starts from the positions marked as used, then drops invisible ones, giving one
				// collection of positions per platform.
				Collection<Collection<ISensorPosition>> positions = IntamapUtils.findUsedPositions(selectedPlatforms);
				Collection<Collection<ISensorPosition>> filtered = IntamapUtils.removeInvisible(positions);
				i.interpolate(selectedPlatforms, obsProp, filtered);
			}
			// use the detected visible positions
			else if (getRdbtnVisible().isSelected()) {
				log.debug("Interpolate with VISIBLE of positions.");
				// Uses the positions IntamapUtils finds visible; according to the option's tooltip
				// this does not depend on the current view.
				Collection<Collection<ISensorPosition>> positions = IntamapUtils.findVisiblePositions(selectedPlatforms);
				i.interpolate(selectedPlatforms, obsProp, positions);
			}
		}
	}

	/**
	 * Created lazily on first use; getOtherSettingsPanel places it and doAutomaticInterpolation
	 * changes its text, both through this getter.
	 */
	protected JButton getAutomaticInterpolationButton() {
		if (automaticInterpolationButton == null) {
			automaticInterpolationButton = new JButton(AUTOMATIC_BUTTON_TEXT_START);
			automaticInterpolationButton.setToolTipText("Starts/Stops automatic interpolation every time a new observation is available, reusing the latest settings.");
			automaticInterpolationButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// The toggle is posted to the event queue, so it runs after the current event
					// has finished processing.
					EventQueue.invokeLater(new Runnable() { public void run() {
						doAutomaticInterpolation();
					} });
				}
			});
		}
		return automaticInterpolationButton;
	}

	/**
	 * Lazily created checkbox whose state is pushed straight to the renderer. updateGUI later
	 * restores its state and enables it only when the colour variable is not HUE.
	 */
	protected JCheckBox getChckbxAdjustOpacity() {
		if (chckbxAdjustOpacity == null) {
			chckbxAdjustOpacity = new JCheckBox("Adjust opacity");
			chckbxAdjustOpacity.setToolTipText("Adjust the opacity according the the values if using variation of brightness oder saturation.");
			chckbxAdjustOpacity.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					EventQueue.invokeLater(new Runnable() { public void run() {
						JCheckBox source = (JCheckBox) e.getSource();
						IInterpolationRenderer r = getRenderer();
						r.setAdjustOpacity(source.isSelected());
					} });
				}
			});
		}
		return chckbxAdjustOpacity;
	}

	/**
	 * Lazily creates the colour variable combo box, with one item for each ColourVisualVariable
	 * value. Choosing a new variable updates the renderer and refreshes the dependent widgets.
	 */
	protected JComboBox getColorVisualVariableComboBox() {
		if (colorVisualVariableComboBox == null) {
			colorVisualVariableComboBox = new JComboBox();
			for (final SensorVis.ColourVisualVariable cvv : SensorVis.ColourVisualVariable.values()) {
				colorVisualVariableComboBox.addItem(cvv);
				colorVisualVariableComboBox.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent e) {						
						EventQueue.invokeLater(new Runnable() { public void run() {
							JComboBox source = (JComboBox) e.getSource();
							SensorVis.ColourVisualVariable selectedVariable = (SensorVis.ColourVisualVariable) source.getSelectedItem();
							IInterpolationRenderer r = getRenderer();
							// updateGUI itself calls setSelectedItem with the renderer's variable,
							// which fires this listener again. The equality check stops that echo
							// from setting the renderer again and from re-running updateGUI.
							if (!selectedVariable.equals(r.getVisualVariable())) {
								r.setVisualVariable(selectedVariable);
								updateGUI(r);
							}
						} });
					}
				});
			}
		}
		return colorVisualVariableComboBox;
	}

	/**
	 * The placeholder item, which has a null date, returns the interpolator's current
	 * interpolation; any other item is looked up by the date it stored.
	 */
	protected IInterpolation getCurrentInterpolation() {
		InterpolationHistoryItem selected = (InterpolationHistoryItem)historyComboBox.getSelectedItem();
		IInterpolation i;
		if (selected.d == null) {
			i = getInterpolator().getCurrentInterpolation();
		}
		else {
			i = getInterpolator().getInterpolation(selected.d);
		}
		return i;
	}

	/**
	 * Not lazy, unlike the other panel getters, so it is meant to be called only once, from the
	 * constructor, where it also sets the historyComboBox field.
	 */
	private JPanel getHistoryPanel() {
		JPanel historyPanel = new JPanel();

		historyPanel.setBorder(new CompoundBorder(
				BorderFactory.createEmptyBorder(INNER_PANEL_BORDER, INNER_PANEL_BORDER, INNER_PANEL_BORDER, INNER_PANEL_BORDER), 
				new TitledBorder("History")));

		// Tooltips are added in the same order as items: this first one for the "most recent"
		// entry, then one per entry in update.
		historyComboBoxRenderer = new ComboBoxTooltipRenderer(); // supports single tool tip of item "MOST_RECENT"
		historyComboBoxRenderer.addTooltip("Always uses the current, i.e. the most recently received, interpolation.");
		GridBagLayout gbl_historyPanel = new GridBagLayout();
		gbl_historyPanel.columnWeights = new double[]{1.0};
		historyPanel.setLayout(gbl_historyPanel);
		
		historyComboBox = new JComboBox();
		historyComboBox.setRenderer(historyComboBoxRenderer);
		
		
		// add most recent item
		historyComboBox.addItem(MOST_RECENT_INTERPOLATION_ITEM);
		// The padded placeholder sets the width the combo box reserves for its entries.
		historyComboBox.setPrototypeDisplayValue(MOST_RECENT_INTERPOLATION_ITEM);
		// Any change of selection, whether by the user or by addItem, re-applies the chosen
		// interpolation to the renderer on the event queue.
		historyComboBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				EventQueue.invokeLater(new Runnable() { public void run() {
					interpolationSelected();
				} });
			}
		});
		
		
		GridBagConstraints gbc_historyComboBox = new GridBagConstraints();
		gbc_historyComboBox.fill = GridBagConstraints.HORIZONTAL;
		gbc_historyComboBox.gridx = 0;
		gbc_historyComboBox.gridy = 0;
		historyPanel.add(historyComboBox, gbc_historyComboBox);
		
		return historyPanel;
	}

	/**
	 * Lazily builds the hue controls: a minimum hue slider, a maximum hue slider, and a button
	 * that applies both to the renderer. Slider values are degrees, and the button converts them
	 * to fractions of a full turn.
	 */
	private JPanel getHuePanel() {
		if (huePanel == null) {
			huePanel = new JPanel(new GridBagLayout());

			hueButton = new JButton("Set colors");
			
			// add some icon to indicate info about the formating
			ImageIcon icon = (ImageIcon) UIManager.getIcon("OptionPane.informationIcon");
			// The look and feel may not supply this icon, so the button simply has no icon in that
			// case; otherwise the icon is scaled to 16×16.
			if (icon != null) {
				Image img = icon.getImage();
				Image newimg = img.getScaledInstance(16, 16,  Image.SCALE_SMOOTH);
				icon = new ImageIcon(newimg);
				hueButton.setIcon(icon);
			}
			// tool tip showing the hue scale
			hueButton.setToolTipText(HUE_BUTTON_TOOLTIP);
			
			hueButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					EventQueue.invokeLater(new Runnable() { public void run() {
						// get hues
						double min = minHueSlider.getValue() / 360.0;
						double max = maxHueSlider.getValue() / 360.0;
						getRenderer().setMinMaxHue(new double[]{min, max});
					} });
				}
			});
			
			minHueSlider = new JSlider();
			minHueSlider.setToolTipText("Hue of minimum value color");
			minHueSlider.setPreferredSize(new Dimension(100, 20));
			Utils.setupHueSlider(minHueSlider);			
			GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
			gridBagConstraints9.anchor = GridBagConstraints.WEST;
			gridBagConstraints9.gridy = 0;
			gridBagConstraints9.gridx = 0;
			huePanel.add(minHueSlider, gridBagConstraints9);
			
			maxHueSlider = new JSlider();
			maxHueSlider.setToolTipText("Hue of maximum value color");
			maxHueSlider.setPreferredSize(new Dimension(100, 20));
			Utils.setupHueSlider(maxHueSlider);
			GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
			gridBagConstraints10.anchor = GridBagConstraints.WEST;
			gridBagConstraints10.gridy = 0;
			gridBagConstraints10.gridx = 1;
			huePanel.add(maxHueSlider, gridBagConstraints10);
			GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
			gridBagConstraints8.anchor = GridBagConstraints.WEST;
			gridBagConstraints8.gridy = 0;
			gridBagConstraints8.gridx = 2;
			huePanel.add(hueButton, gridBagConstraints8);
		}
		return huePanel;
	}

	/**
	 * Lazily builds the service and method choices, filled from the interpolator, and the output
	 * options. The public getters expose these widgets. The probability and quantile text fields
	 * are editable only while their checkboxes are ticked.
	 */
	private JPanel getInterpolationSettingsPanel() {
		if (interpolationSettingsPanel == null) {
			GridBagLayout gbl_interpolationSettingsPanel = new GridBagLayout();
			// The second column takes all extra width, so the probability and quantile text fields
			// stretch while the checkboxes keep their natural size.
			gbl_interpolationSettingsPanel.columnWeights = new double[]{0.0, 1.0};
			interpolationSettingsPanel = new JPanel(gbl_interpolationSettingsPanel);
			interpolationSettingsPanel.setAlignmentY(0.0f);
			interpolationSettingsPanel.setBorder(new CompoundBorder(
					BorderFactory.createEmptyBorder(INNER_PANEL_BORDER, INNER_PANEL_BORDER, INNER_PANEL_BORDER, INNER_PANEL_BORDER),
					new TitledBorder("Interpolation Settings")));
			
			servicesComboBox = new JComboBox(interpolator.getServices());
			servicesComboBox.setToolTipText("The Web Processing Service to perform the interpolation.");
			GridBagConstraints c1 = new GridBagConstraints();
			c1.gridy = 0;
			c1.gridx = 0;
			c1.gridwidth = 2;
			c1.fill = GridBagConstraints.HORIZONTAL;
			interpolationSettingsPanel.add(servicesComboBox, c1);

			methodsComboBox = new JComboBox(interpolator.getMethods());
			methodsComboBox.setToolTipText("The interpolation method (default: automatic).");
			GridBagConstraints c2 = new GridBagConstraints();
			c2.insets = new java.awt.Insets(2, 0, 0, 0);
			c2.anchor = GridBagConstraints.WEST;
			c2.gridy = 1;
			c2.gridx = 0;
			c2.gridwidth = 2;
			c2.fill = GridBagConstraints.HORIZONTAL;
			interpolationSettingsPanel.add(methodsComboBox, c2);
			
			meanCheckBox = new JCheckBox("Mean");
			meanCheckBox.setToolTipText("Only one interpolatoin content can be shown!");
			// Mean starts ticked, so the default request includes the mean output.
			meanCheckBox.setSelected(true);
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.anchor = GridBagConstraints.WEST;
			gridBagConstraints3.gridy = 2;
			gridBagConstraints3.gridx = 0;
			interpolationSettingsPanel.add(meanCheckBox, gridBagConstraints3);

			probabilityGTCheckBox = new JCheckBox("ProbabilityGreaterThan");
			probabilityGTCheckBox.setToolTipText("Only one interpolatoin content can be shown!");
			probabilityGTCheckBox.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Editability follows the checkbox, but unticking it keeps any text already
					// typed in the field.
					getProbabilityGTField().setEditable(getProbabilityGTCheckBox().isSelected());
				}
			});
			probabilityGTField = new JTextField("");
			probabilityGTField.setEditable(false);

			varianceCheckBox = new JCheckBox("Variance");
			varianceCheckBox.setToolTipText("Only one interpolatoin content can be shown!");
			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			gridBagConstraints4.anchor = GridBagConstraints.WEST;
			gridBagConstraints4.gridy = 2;
			gridBagConstraints4.gridx = 1;
			interpolationSettingsPanel.add(varianceCheckBox, gridBagConstraints4);

			GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
			gridBagConstraints5.anchor = GridBagConstraints.WEST;
			gridBagConstraints5.gridy = 3;
			gridBagConstraints5.gridx = 0;
			interpolationSettingsPanel.add(probabilityGTCheckBox, gridBagConstraints5);
			GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
			gridBagConstraints6.anchor = GridBagConstraints.WEST;
			gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints6.gridy = 3;
			gridBagConstraints6.gridx = 1;
			interpolationSettingsPanel.add(probabilityGTField, gridBagConstraints6);

			quantileCheckBox = new JCheckBox("Quantile");
			quantileCheckBox.setToolTipText("Only one interpolatoin content can be shown!");
			quantileCheckBox.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					getQuantileField().setEditable(getQuantileCheckBox().isSelected());
				}
			});
			quantileField = new JTextField("");
			quantileField.setEditable(false);
			GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
			gridBagConstraints7.anchor = GridBagConstraints.WEST;
			gridBagConstraints7.gridy = 4;
			gridBagConstraints7.gridx = 0;
			interpolationSettingsPanel.add(quantileCheckBox, gridBagConstraints7);
			GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
			gridBagConstraints8.anchor = GridBagConstraints.WEST;
			gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints8.gridy = 4;
			gridBagConstraints8.gridx = 1;
			interpolationSettingsPanel.add(quantileField, gridBagConstraints8);
		}
		return interpolationSettingsPanel;
	}

	protected IntamapInterpolator getInterpolator() {
		return interpolator;
	}

	public JCheckBox getMeanCheckBox() {
		return meanCheckBox;
	}

	public JComboBox getMethodsComboBox() {
		return methodsComboBox;
	}

	/**
	 * Builds the "Request" section with the TIFF option, the timeout choice, and the manual and
	 * automatic buttons. It is not lazy, and it assigns saveTiffCheckBox and timeoutComboBox each
	 * time it is called.
	 */
	private JPanel getOtherSettingsPanel() {
		JPanel requestPanel = new JPanel(new GridBagLayout());
		
		requestPanel.setBorder(new CompoundBorder(
				BorderFactory.createEmptyBorder(INNER_PANEL_BORDER, INNER_PANEL_BORDER, INNER_PANEL_BORDER, INNER_PANEL_BORDER),
				new TitledBorder("Request")));

		// Timeout choices in seconds; the tooltip defines -1 as no timeout.
		Integer timeoutItems[] = {-1, 5, 10, 15, 20, 30, 60};
		saveTiffCheckBox = new JCheckBox("Save TIFF");
		// Shows the interpolator's output folder in the tooltip; getOutputFolder must return a
		// non-null value here because trim() is called on it.
		saveTiffCheckBox.setToolTipText("Saving to folder " + interpolator.getOutputFolder().trim() + ".");
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridwidth = 2;
		gridBagConstraints1.gridy = 0;
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.anchor = GridBagConstraints.LINE_START;
		requestPanel.add(saveTiffCheckBox, gridBagConstraints1);

		JLabel lblRequestTimeoutsecs = new JLabel("Request timeout (secs)");
		GridBagConstraints gbc_lblRequestTimeoutsecs = new GridBagConstraints();
		gbc_lblRequestTimeoutsecs.gridx = 2;
		gbc_lblRequestTimeoutsecs.gridy = 0;
		requestPanel.add(lblRequestTimeoutsecs, gbc_lblRequestTimeoutsecs);
		lblRequestTimeoutsecs.setEnabled(false);
		
		timeoutComboBox = new JComboBox(timeoutItems);
		GridBagConstraints gbc_timeoutComboBox = new GridBagConstraints();
		gbc_timeoutComboBox.gridx = 3;
		gbc_timeoutComboBox.gridy = 0;
		requestPanel.add(timeoutComboBox, gbc_timeoutComboBox);
		// The combo box is disabled but editable, so a typed value becomes possible once it is
		// enabled.
		timeoutComboBox.setEnabled(false);
		timeoutComboBox.setEditable(true);
		// Index 2 selects 10 seconds as the starting timeout.
		timeoutComboBox.setSelectedIndex(2);
		timeoutComboBox.setToolTipText("Timeout '-1' is no timeout.");
				
				GridBagConstraints gbc_requestInterpolationButton = new GridBagConstraints();
				gbc_requestInterpolationButton.gridwidth = 2;
				gbc_requestInterpolationButton.gridx = 0;
				gbc_requestInterpolationButton.gridy = 1;
				requestPanel.add(getRequestInterpolationButton(), gbc_requestInterpolationButton);
				
				GridBagConstraints gbc_automaticInterpolationButton = new GridBagConstraints();
				gbc_automaticInterpolationButton.anchor = GridBagConstraints.EAST;
				gbc_automaticInterpolationButton.gridwidth = 2;
				gbc_automaticInterpolationButton.gridx = 2;
				gbc_automaticInterpolationButton.gridy = 1;
				requestPanel.add(getAutomaticInterpolationButton(), gbc_automaticInterpolationButton);
		return requestPanel;
	}

	protected JComboBox getObservedPropertyComboBox() {
		return observedPropertyComboBox;
	}

	protected ButtonGroup getPositionsButtonGroup() {
		return positionsButtonGroup;
	}

	public JCheckBox getProbabilityGTCheckBox() {
		return probabilityGTCheckBox;
	}

	public JTextField getProbabilityGTField() {
		return probabilityGTField;
	}

	public JCheckBox getQuantileCheckBox() {
		return quantileCheckBox;
	}

	public JTextField getQuantileField() {
		return quantileField;
	}

	protected JRadioButton getRdbtnAll() {
		return rdbtnAll;
	}

	protected JRadioButton getRdbtnBeginEnd() {
		return rdbtnBeginEnd;
	}

	protected JRadioButton getRdbtnVisibleAndManual() {
		return rdbtnVisibleAndManual;
	}

	public JRadioButton getRdbtnVisible() {
		return rdbtnVisible;
	}

	protected IInterpolationRenderer getRenderer() {
		return this.renderer;
	}

	protected JButton getRequestInterpolationButton() {
		if (requestInterpolationButton == null) {
			requestInterpolationButton = new JButton("Interpolate Sensor Data");
			requestInterpolationButton.setToolTipText("Requests one interpolation using all available data.");
			requestInterpolationButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					EventQueue.invokeLater(new Runnable() { public void run() { doInterpolation(); } });
				}
			});
		}
		return requestInterpolationButton;
	}

	public JCheckBox getSaveTiffCheckBox() {
		return saveTiffCheckBox;
	}

	/**
	 * For example, a selected item shown as "temperature (3 sensors)" returns "temperature". The
	 * cast assumes the selection is an ObservedPropertyItem.
	 */
	protected String getSelectedObservedProperty() {
		ObservedPropertyItem item = (ObservedPropertyItem)getObservedPropertyComboBox().getSelectedItem();
		return item.observedProperty;
	}

	/**
	 * Returns the selected list entries that are platforms, in list order; placeholders and other
	 * objects are logged and skipped.
	 */
	private ArrayList<ISensorPlatform> getSelectedSensorPlatforms() {
		Object[] objs = getSensorsList().getSelectedValues();
		ArrayList<ISensorPlatform> selectedPlatforms = new ArrayList<ISensorPlatform>();
		// extract selected platforms
		for (Object o : objs) {
			if (o instanceof ISensorPlatform) {
				ISensorPlatform p = (ISensorPlatform) o;
				selectedPlatforms.add(p);
			}
			else {
				if (log.isDebugEnabled()) log.debug("Cannot extract observed properties from selected value " + o);
			}
		}
		return selectedPlatforms;
	}

	/**
	 * Lazily builds the sensor list, the position radio buttons and the phenomenon combo box. The
	 * constructor calls it first, so the fields it sets already exist when the other panels and
	 * listeners use them.
	 */
	private JPanel getSensorSettingsPanel() {
		if (sensorSettingsPanel == null) {
			GridBagLayout gbl_sensorSettingsPanel = new GridBagLayout();
			gbl_sensorSettingsPanel.columnWeights = new double[]{0.0};
			// The second row, which holds the position options, gets all the extra vertical space.
			gbl_sensorSettingsPanel.rowWeights = new double[]{0.0, 0.3};
			sensorSettingsPanel = new JPanel(gbl_sensorSettingsPanel);
			sensorSettingsPanel.setBorder(new CompoundBorder(
					new EmptyBorder(INNER_PANEL_BORDER, INNER_PANEL_BORDER, INNER_PANEL_BORDER, INNER_PANEL_BORDER),
					new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Sensor settings", TitledBorder.LEADING,
							TitledBorder.TOP, null, new Color(0, 0, 0))));
			
			sensorsListModel = new DefaultListModel();
			
			// The list is never empty at startup; addSensorPlatform removes this entry once a real
			// platform arrives.
			sensorsListModel.addElement(NO_SENSORS_ELEMENT);
			
			sensorPanel = new JPanel();
			GridBagConstraints gbc_sensorPanel = new GridBagConstraints();
			gbc_sensorPanel.fill = GridBagConstraints.BOTH;
			gbc_sensorPanel.insets = new Insets(0, 0, 5, 0);
			gbc_sensorPanel.gridx = 0;
			gbc_sensorPanel.gridy = 0;
			sensorSettingsPanel.add(sensorPanel, gbc_sensorPanel);
			GridBagLayout gbl_sensorPanel = new GridBagLayout();
			sensorPanel.setLayout(gbl_sensorPanel);
			sensorsList = new JList(sensorsListModel);
			sensorsList.setVisibleRowCount(2);
			sensorsList.setToolTipText("Select (multiple) Sensor Platform(s) to use for interpolation [Multiple using <Ctrl>].");
			// Every selection change rebuilds the phenomenon choices from the platforms now
			// selected; the rebuild runs later on the event queue.
			sensorsList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
				public void valueChanged(javax.swing.event.ListSelectionEvent e) {
					log.debug("New selection in sensor platform list.");
					EventQueue.invokeLater(new Runnable() { public void run() {
						updateObservedPropertiesComboBox();
					} });
				}
			});

			JScrollPane scrollPane = new JScrollPane(sensorsList);
			GridBagConstraints gbc_scrollPane = new GridBagConstraints();
			gbc_scrollPane.fill = GridBagConstraints.BOTH;
			gbc_scrollPane.gridx = 0;
			gbc_scrollPane.gridy = 0;
			sensorPanel.add(scrollPane, gbc_scrollPane);

			positionsPanel = new JPanel();
			GridBagConstraints gbc_positionsPanel = new GridBagConstraints();
			gbc_positionsPanel.fill = GridBagConstraints.HORIZONTAL;
			gbc_positionsPanel.insets = new Insets(0, 0, 0, 0);
			gbc_positionsPanel.gridx = 0;
			gbc_positionsPanel.gridy = 1;
			sensorSettingsPanel.add(positionsPanel, gbc_positionsPanel);
			GridBagLayout gbl_positionsPanel = new GridBagLayout();
			positionsPanel.setLayout(gbl_positionsPanel);

			lblPositions = new JLabel("Used positions:");
			lblPositions.setToolTipText("Selected positions are marked with a star");
			GridBagConstraints gbc_lblPositions = new GridBagConstraints();
			gbc_lblPositions.insets = new Insets(0, 0, 0, 5);
			gbc_lblPositions.gridx = 0;
			gbc_lblPositions.gridy = 0;
			positionsPanel.add(lblPositions, gbc_lblPositions);

			// "visible & manual" starts selected, so doInterpolation has a position mode before
			// the user picks one.
			rdbtnVisibleAndManual = new JRadioButton("visible & manual");
			rdbtnVisibleAndManual.setSelected(true);
			rdbtnVisibleAndManual.setToolTipText("Left/right click for selection/deselection");
			positionsButtonGroup.add(rdbtnVisibleAndManual);
			GridBagConstraints gbc_rdbtnVisibleAndManual = new GridBagConstraints();
			gbc_rdbtnVisibleAndManual.gridwidth = 3;
			gbc_rdbtnVisibleAndManual.anchor = GridBagConstraints.WEST;
			gbc_rdbtnVisibleAndManual.gridx = 1;
			gbc_rdbtnVisibleAndManual.gridy = 0;
			positionsPanel.add(rdbtnVisibleAndManual, gbc_rdbtnVisibleAndManual);

			rdbtnAll = new JRadioButton("all");
			rdbtnAll.setToolTipText("Ignores usage state.");
			positionsButtonGroup.add(rdbtnAll);
			GridBagConstraints gbc_rdbtnAll = new GridBagConstraints();
			gbc_rdbtnAll.gridx = 1;
			gbc_rdbtnAll.gridy = 1;
			positionsPanel.add(rdbtnAll, gbc_rdbtnAll);

			rdbtnBeginEnd = new JRadioButton("begin/end");
			rdbtnBeginEnd.setToolTipText("Use first to last selected position (breaks in between possible).");
			positionsButtonGroup.add(rdbtnBeginEnd);
			GridBagConstraints gbc_rdbtnBeginEnd = new GridBagConstraints();
			gbc_rdbtnBeginEnd.gridx = 2;
			gbc_rdbtnBeginEnd.gridy = 1;
			positionsPanel.add(rdbtnBeginEnd, gbc_rdbtnBeginEnd);

			rdbtnVisible = new JRadioButton("visible");
			rdbtnVisible.setToolTipText("Use only (partially) visible sensor positions (does NOT use the current view).");
			positionsButtonGroup.add(rdbtnVisible);
			GridBagConstraints gbc_rdbtnVisible = new GridBagConstraints();
			gbc_rdbtnVisible.gridx = 3;
			gbc_rdbtnVisible.gridy = 1;
			positionsPanel.add(rdbtnVisible, gbc_rdbtnVisible);

			lblObservedProperty = new JLabel("Phenomenon:");
			lblObservedProperty.setToolTipText("The observed property used as input for the interpolation request.");
			GridBagConstraints gbc_lblObservedProperty = new GridBagConstraints();
			gbc_lblObservedProperty.insets = new Insets(0, 0, 0, 5);
			gbc_lblObservedProperty.anchor = GridBagConstraints.WEST;
			gbc_lblObservedProperty.gridx = 0;
			gbc_lblObservedProperty.gridy = 2;
			positionsPanel.add(lblObservedProperty, gbc_lblObservedProperty);

			observedPropertyComboBox = new JComboBox();
			GridBagConstraints gbc_observedPropertyComboBox = new GridBagConstraints();
			gbc_observedPropertyComboBox.fill = GridBagConstraints.HORIZONTAL;
			gbc_observedPropertyComboBox.gridwidth = 3;
			gbc_observedPropertyComboBox.gridx = 1;
			gbc_observedPropertyComboBox.gridy = 2;
			positionsPanel.add(observedPropertyComboBox, gbc_observedPropertyComboBox);
			observedPropertyComboBox.setToolTipText("The observed property to interpolate.");
			// Placeholder entry until addSensorPlatform removes it; later rebuilds of the list may
			// add it again.
			observedPropertyComboBox.addItem(NO_OBS_PROP_ITEM);
		}
		return sensorSettingsPanel;
	}

	protected JList getSensorsList() {
		return sensorsList;
	}

	public JComboBox getServicesComboBox() {
		return servicesComboBox;
	}

	/**
	 * Lazily builds the status area: the shared status label sits at the top of a GridBag panel
	 * inside a scroll pane, whose vertical bar is always shown and which asks for 200×100 pixels.
	 */
	public JPanel getStatusPanel() {
		if (statusPanel == null) {
			statusPanel = new JPanel(true);
			statusPanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Status", TitledBorder.LEADING,
					TitledBorder.TOP, null, new Color(0, 0, 0)));
			
			statusPanel.setLayout(new GridLayout(1, 1, 0, 0));
			
			JPanel statusLabelPanel = new JPanel();
			GridBagLayout gbl_statusLabelPanel = new GridBagLayout();
			gbl_statusLabelPanel.columnWidths = new int[] {1, 0};
			// The single row has a minimum height of 100 pixels, and the weight of 1.0 lets the
			// label panel fill the view.
			gbl_statusLabelPanel.rowHeights = new int[] {100, 0};
			gbl_statusLabelPanel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
			gbl_statusLabelPanel.rowWeights = new double[]{1.0, Double.MIN_VALUE};
			statusLabelPanel.setLayout(gbl_statusLabelPanel);
			
			statusScrollPane = new JScrollPane(statusLabelPanel);
			GridBagConstraints gbc_statusLabel = new GridBagConstraints();
			gbc_statusLabel.insets = new Insets(INNER_PANEL_BORDER, INNER_PANEL_BORDER, INNER_PANEL_BORDER, INNER_PANEL_BORDER);
			gbc_statusLabel.weightx = 1.0;
			gbc_statusLabel.fill = GridBagConstraints.HORIZONTAL;
			gbc_statusLabel.anchor = GridBagConstraints.NORTH;
			gbc_statusLabel.gridx = 0;
			gbc_statusLabel.gridy = 0;

			statusLabelPanel.add(statusLabel, gbc_statusLabel);
			statusScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			statusScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			statusScrollPane.setPreferredSize(new Dimension(200, 100));
			GridBagConstraints gbc_statusScrollPane = new GridBagConstraints();
			gbc_statusScrollPane.fill = GridBagConstraints.HORIZONTAL;
			gbc_statusScrollPane.gridx = 0;
			gbc_statusScrollPane.gridy = 0;


			statusPanel.add(statusScrollPane);
		}
		return statusPanel;
	}

	public JComboBox getTimeoutComboBox() {
		return timeoutComboBox;
	}

	public JCheckBox getVarianceCheckBox() {
		return varianceCheckBox;
	}

	/**
	 * Lazily builds the visualisation controls on a four-column grid. Each control writes its
	 * setting to the renderer, and updateGUI enables or disables the whole panel based on whether
	 * the renderer is valid.
	 */
	private JPanel getVisualisationSettingsPanel() {
		if (visualisationSettingsPanel == null) {
			GridBagLayout gbl_visualisationSettingsPanel = new GridBagLayout();
			gbl_visualisationSettingsPanel.rowHeights = new int[4];
			gbl_visualisationSettingsPanel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0};
			gbl_visualisationSettingsPanel.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0};
			visualisationSettingsPanel = new JPanel(gbl_visualisationSettingsPanel);
			visualisationSettingsPanel.setBorder(new CompoundBorder(
					BorderFactory.createEmptyBorder(INNER_PANEL_BORDER, INNER_PANEL_BORDER, INNER_PANEL_BORDER, INNER_PANEL_BORDER), 
					new TitledBorder("Visualisation Settings")));
			
			chckbxHighlightUsedPositions = new JCheckBox("Highlight used positions");

			GridBagConstraints gbc_chckbxHighlightUsedPositions = new GridBagConstraints();
			gbc_chckbxHighlightUsedPositions.gridwidth = 2;
			gbc_chckbxHighlightUsedPositions.anchor = GridBagConstraints.WEST;
			gbc_chckbxHighlightUsedPositions.gridx = 0;
			gbc_chckbxHighlightUsedPositions.gridy = 0;
			visualisationSettingsPanel.add(chckbxHighlightUsedPositions, gbc_chckbxHighlightUsedPositions);
			chckbxHighlightUsedPositions.setToolTipText("Shows positions used for a selected interpolation larger");
			chckbxHighlightUsedPositions.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					EventQueue.invokeLater(new Runnable() { public void run() {
						JCheckBox source = (JCheckBox) e.getSource();
						IInterpolationRenderer r = getRenderer();
						r.setHighlightUsedPositions(source.isSelected());
					} });
				}
			});
			// Outline width model: starts at 1.0, allows values from 0.1 to 1000.0, and steps by
			// 0.1.
			final SpinnerModel model = new SpinnerNumberModel(1.0, 0.1, 1000.0, 0.1);
			drawInteriorCheckBox = new JCheckBox("Show interior");
			drawInteriorCheckBox.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					EventQueue.invokeLater(new Runnable() { public void run() {
						Object source = e.getSource();
						if (source instanceof JCheckBox) {
							JCheckBox box = (JCheckBox) source;
							boolean b = box.isSelected();
							IInterpolationRenderer r = getRenderer();
							r.setDrawInterior(b);
							// Refreshing after the toggle keeps the other widgets in line with the
							// renderer's new state.
							updateGUI(r);
						}
						else {
							log.warn("Can only handle events from JCheckBox.");
						}
					} });
				}
			});

			
			lblColorVariable = new JLabel("Color variable:");
			GridBagConstraints gbc_lblColorVariable = new GridBagConstraints();
			gbc_lblColorVariable.anchor = GridBagConstraints.EAST;
			gbc_lblColorVariable.gridx = 2;
			gbc_lblColorVariable.gridy = 0;
			visualisationSettingsPanel.add(lblColorVariable, gbc_lblColorVariable);
			GridBagConstraints gbc_colorVisualVariableComboBox = new GridBagConstraints();
			gbc_colorVisualVariableComboBox.fill = GridBagConstraints.HORIZONTAL;
			gbc_colorVisualVariableComboBox.gridx = 3;
			gbc_colorVisualVariableComboBox.gridy = 0;
			visualisationSettingsPanel.add(getColorVisualVariableComboBox(), gbc_colorVisualVariableComboBox);
			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			gridBagConstraints4.gridwidth = 2;
			gridBagConstraints4.anchor = GridBagConstraints.WEST;
			gridBagConstraints4.gridy = 1;
			gridBagConstraints4.gridx = 0;
			visualisationSettingsPanel.add(drawInteriorCheckBox, gridBagConstraints4);
			drawOutlineCheckBox = new JCheckBox("Show outline");
			drawOutlineCheckBox.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					EventQueue.invokeLater(new Runnable() { public void run() {
						Object source = e.getSource();
						if (source instanceof JCheckBox) {
							JCheckBox box = (JCheckBox) source;
							boolean b = box.isSelected();
							IInterpolationRenderer r = getRenderer();
							r.setDrawOutline(b);
							// updateGUI enables the outline width spinner only while outlines are
							// drawn, so this refresh turns it on or off.
							updateGUI(r);
						}
						else {
							log.warn("Can only handle events from JCheckBox.");
						}
					} });
				}
			});
			
			opacityPanel = new JPanel();
			GridBagConstraints gbc_opacityPanel = new GridBagConstraints();
			gbc_opacityPanel.anchor = GridBagConstraints.WEST;
			gbc_opacityPanel.gridwidth = 2;
			gbc_opacityPanel.gridx = 2;
			gbc_opacityPanel.gridy = 1;
			visualisationSettingsPanel.add(opacityPanel, gbc_opacityPanel);
			GridBagLayout gbl_opacityPanel = new GridBagLayout();
			gbl_opacityPanel.columnWeights = new double[]{0.0, 0.0};
			opacityPanel.setLayout(gbl_opacityPanel);
			
			lblOpacity = new JLabel("Opacity");
			GridBagConstraints gbc_lblOpacity = new GridBagConstraints();
			gbc_lblOpacity.anchor = GridBagConstraints.WEST;
			gbc_lblOpacity.gridx = 0;
			gbc_lblOpacity.gridy = 0;
			opacityPanel.add(lblOpacity, gbc_lblOpacity);
			opacitySlider = new JSlider();
			GridBagConstraints gbc_opacitySlider = new GridBagConstraints();
			gbc_opacitySlider.gridx = 1;
			gbc_opacitySlider.gridy = 0;
			opacityPanel.add(opacitySlider, gbc_opacitySlider);
			opacitySlider.setToolTipText("Interior Opacity");
			Utils.setupOpacitySlider(opacitySlider);
			opacitySlider.setPreferredSize(new Dimension(100, 20));
			// The renderer is updated only while the slider reports it is being dragged.
			// updateGUI's programmatic setValue does not report dragging, so it does not write the
			// value back to the renderer.
			opacitySlider.addChangeListener(new javax.swing.event.ChangeListener() {
				private boolean adjusting = false;
				public void stateChanged(javax.swing.event.ChangeEvent e) {
					JSlider slider = (JSlider) e.getSource();
					if (slider.getModel().getValueIsAdjusting()) {
						if (!adjusting) {
							adjusting = true;
						}
						// the factor is a floating point number, otherwise the calculation result would be a round int
						double value = slider.getValue() / OPACITY_SLIDER_FACTOR;
						getRenderer().setInteriorOpacity(value);
					}
					else {
						adjusting = false;
					}
				}
			});
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.anchor = GridBagConstraints.WEST;
			gridBagConstraints1.gridy = 2;
			gridBagConstraints1.gridx = 0;
			visualisationSettingsPanel.add(drawOutlineCheckBox, gridBagConstraints1);
			outlineWidthSpinner = new JSpinner(model);
			outlineWidthSpinner.setToolTipText("Outline width");
			// The spinner value is read later on the event queue; the model was built from
			// doubles, so the value is cast to Double.
			outlineWidthSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
				public void stateChanged(javax.swing.event.ChangeEvent e) {
					Object source = e.getSource();
					if (source instanceof JSpinner) {
						final JSpinner spinner = (JSpinner) source;
						EventQueue.invokeLater(new Runnable() { public void run() {
							Double value = (Double) spinner.getValue();
							getRenderer().setOutlineWidth(value);
						} });
					}
					else {
						log.warn("Unsupported ChangeEvent, need JSpinner as source: " + e);
					}
				}
			});
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.anchor = GridBagConstraints.WEST;
			gridBagConstraints2.gridy = 2;
			gridBagConstraints2.gridx = 1;
			visualisationSettingsPanel.add(outlineWidthSpinner, gridBagConstraints2);
			
			GridBagConstraints gbc_chckbxAdjustOpacity = new GridBagConstraints();
			gbc_chckbxAdjustOpacity.anchor = GridBagConstraints.EAST;
			gbc_chckbxAdjustOpacity.gridwidth = 2;
			gbc_chckbxAdjustOpacity.gridx = 2;
			gbc_chckbxAdjustOpacity.gridy = 2;
			visualisationSettingsPanel.add(getChckbxAdjustOpacity(), gbc_chckbxAdjustOpacity);
			
			GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
			gridBagConstraints11.anchor = GridBagConstraints.WEST;
			gridBagConstraints11.gridy = 3;
			gridBagConstraints11.gridx = 0;
			gridBagConstraints11.gridwidth = 4;
			gridBagConstraints11.fill = GridBagConstraints.HORIZONTAL;
			visualisationSettingsPanel.add(getHuePanel(), gridBagConstraints11);
		}
		return visualisationSettingsPanel;
	}

	/**
	 * Applies the interpolation chosen in the history box to the renderer. A failure is only
	 * logged, and the widgets are refreshed from the renderer afterwards either way.
	 */
	protected void interpolationSelected() {
		IInterpolation i = getCurrentInterpolation();
		if (log.isDebugEnabled()) log.debug("Current interpolation selected: " + i);
		try {
			getRenderer().setInterpolation(i);
		} catch (Exception e) {
			log.error("Could not set the interpolation " + i, e);
		}
		// make sure this runs in the GUI thread
		EventQueue.invokeLater(new Runnable() { public void run() {
			updateGUI(getRenderer());
		} });
	}

	/**
	 * Called by the interpolator for each new result. The new entry and its report tooltip are
	 * appended, and then the current selection is re-applied. With "most recent" selected, the new
	 * result is shown; with an older entry selected, that entry stays on screen.
	 */
	public void update(IInterpolation interpolation) {
		InterpolationHistoryItem item = new InterpolationHistoryItem(interpolation);
		historyComboBox.addItem(item);
		try {
			historyComboBoxRenderer.addTooltip(item.getReport());
		} catch (Exception e) {
			log.error("Could not generate report for interpolation " + interpolation, e);
		}
		interpolationSelected();
	}

	/**
	 * Copies the renderer's settings into the widgets when it is valid, and otherwise disables the
	 * whole visualisation panel. For example, min/max hues of 0.5 and 1.0 set the sliders to 180
	 * and 360, and an opacity of 0.351 gives ceil(35.1) = 36.
	 */
	protected void updateGUI(IInterpolationRenderer r) {
		if (r.isValid()) {
			Utils.setMoreEnabled(getVisualisationSettingsPanel());

			drawOutlineCheckBox.setSelected(r.isDrawOutline());
			drawInteriorCheckBox.setSelected(r.isDrawInterior());
			// the factor is a floating point number, otherwise the calculation result would be a round int
			int opacity = (int) Math.ceil(r.getInteriorOpacity() * OPACITY_SLIDER_FACTOR);
			opacitySlider.setValue(opacity);
			outlineWidthSpinner.setValue(r.getOutlineWidth());
			outlineWidthSpinner.setEnabled(r.isDrawOutline());

			minHueSlider.setValue((int) Math.round(r.getMinMaxHue()[0] * 360.0));
			maxHueSlider.setValue((int) Math.round(r.getMinMaxHue()[1] * 360.0));
			chckbxHighlightUsedPositions.setSelected(r.isHighlightUsedPositions());

			colorVisualVariableComboBox.setSelectedItem(r.getVisualVariable());
			// The minimum hue slider is enabled only for the HUE variable, while the
			// adjust-opacity option is enabled only for other variables.
			minHueSlider.setEnabled(r.getVisualVariable().equals(SensorVis.ColourVisualVariable.HUE));
			chckbxAdjustOpacity.setSelected(r.getAdjustOpacity());
			chckbxAdjustOpacity.setEnabled(!r.getVisualVariable().equals(SensorVis.ColourVisualVariable.HUE));
		} else {
			Utils.setMoreDisabled(getVisualisationSettingsPanel());
		}
		try {
			// Re-applies the current look and feel to the whole panel tree; failures are logged
			// instead of passed on to the caller.
			SwingUtilities.updateComponentTreeUI(this);
		} catch (Exception e) {
			log.error("Exception updating IntamapInterpolationPanel UI", e);
		}
	}

	/**
	 * Rebuilds the phenomenon choices from the selected platforms, with one item per distinct name
	 * and a count of how many selected platforms report it. For example, A{temp, hum} and B{temp}
	 * give [temp, hum, temp], which yields "temp (2 sensors)" and "hum". The order follows HashSet
	 * iteration, which is not defined.
	 */
	protected void updateObservedPropertiesComboBox() {
		// select all selected sensors
		Object[] selected = sensorsList.getSelectedValues();
		// TODO: find more elegant way to clear all elements (don't have to know about the combo box, just new model?)
		// clear previously set phenomena
		DefaultComboBoxModel theModel = (DefaultComboBoxModel) getObservedPropertyComboBox().getModel();
		// Clearing the model also clears the current selection, so the phenomenon has to be chosen
		// again after every change to the sensor selection.
		theModel.removeAllElements();
		// extract all observed properties
		Collection<String> phenomenaToAdd = new ArrayList<String>();
		
		for (Object o : selected) {
			// iterate over all selected sensor platforms
			if (o instanceof ISensorPlatform) {
				ISensorPlatform sp = (ISensorPlatform) o;
				// extract ALL observed properties
				phenomenaToAdd.addAll(sp.getObservedProperties());
			}
			else {
				if (log.isDebugEnabled()) log.debug("Cannot extract observed properties from selected value " + o);
				// A selected entry that is not a platform, such as the "no sensors" placeholder,
				// adds the "no phenomenon" entry once for each such entry.
				getObservedPropertyComboBox().addItem(NO_OBS_PROP_ITEM);
			}
		}
		
		Set<String> uniquePhenomenaToAdd = new HashSet<String>();
		uniquePhenomenaToAdd.addAll(phenomenaToAdd);
		for (String s : uniquePhenomenaToAdd) {
			// Counts how often the name occurs in the full list with duplicates, which is the
			// number of selected platforms that reported it.
			int frequency = Collections.frequency(phenomenaToAdd, s);
			getObservedPropertyComboBox().addItem(new ObservedPropertyItem(s, frequency));
		}
		
	}

}
