/*
 * Modal dialog shown after a run in the window: the source and the optimized file with their
 * sizes, and the saving computed on the uncompressed sizes as the command line does.
 */
package com.renlerex.ifccompressor;

import com.renlerex.ifccompressor.res.Res;
import com.renlerex.ifccompressor.utils.CompressorUtils;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The constructor builds and places the dialog but does not show it; the caller shows it, and
 * because it is modal that call returns only after Close disposes it.
 */
public class ResultDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public ResultDialog(IfcCompressor owner, File source, File target) {
		super(owner, Res.getString("ResultDialog.TITLE"), true);
		// The cast makes this a floating-point division, since long divided by long would give 0.
		// With uncompressed sizes of 1,000,000 and 880,000 bytes the ratio is 1 - 0.88 = 0.12,
		// which is formatted as 12%.
		double ratio = 1.0D - CompressorUtils.getUncompressedSize(target)
				/ (double) CompressorUtils.getUncompressedSize(source);

		JPanel labels = new JPanel(new GridLayout(3, 1, 0, 5));
		labels.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// The two size labels show the lengths on disk, which for a zip are the packed sizes. The
		// percentage uses unpacked sizes, so the two may not match.
		labels.add(new JLabel(Res.getString("ResultDialog.SOURCE", source.getName(),
				CompressorUtils.getSize(source.length()))));
		labels.add(new JLabel(Res.getString("ResultDialog.TARGET", target.getName(),
				CompressorUtils.getSize(target.length()))));
		labels.add(new JLabel(Res.getString("ResultDialog.OPTIMIZATION_RATIO",
				NumberFormat.getPercentInstance().format(ratio))));

		JButton closeButton = new JButton(Res.getString("ResultDialog.CLOSE"));
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(closeButton);

		getContentPane().add(labels, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// The dialog is packed first so that it is centred on the owner at its final size.
		pack();
		setLocationRelativeTo(owner);
	}

}
