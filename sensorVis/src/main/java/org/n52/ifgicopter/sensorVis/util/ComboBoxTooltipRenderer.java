package org.n52.ifgicopter.sensorVis.util;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows a tool tip for each item of a combo box: the tool tips are added in the order of the
 * items.
 */
public class ComboBoxTooltipRenderer extends DefaultListCellRenderer {

	private static final long serialVersionUID = 1L;

	private List<String> tooltips = new ArrayList<String>();

	public void addTooltip(String tooltip) {
		this.tooltips.add(tooltip);
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (isSelected && index >= 0 && index < this.tooltips.size()) {
			list.setToolTipText(this.tooltips.get(index));
		}
		return c;
	}
}
