/*
 * Runs an IFC model optimiser either as a small Swing window or as a command-line tool, reading a
 * STEP file, plain or from the first entry of a zip, and writing an optimised copy as plain text
 * or inside a new zip. In window mode the user picks a source through the open dialog or by
 * dropping a file, then a target through the save dialog, and the State enum, applied by
 * updateStatus, decides which controls are enabled. In command-line mode parseArguments fills
 * sourceFiles, targetFile, suffix, oExt and the zip checkbox, and compress() may first ask about
 * overwriting existing outputs. Both modes end in compress(File[], File, boolean), which hands
 * each file to a SwingWorker that parses it with StepPFCompiler, runs the shared StepCompressor,
 * and writes the header and data sections back. Progress reaches setProgress from
 * ProgressInputStream while reading and from printData while writing.
 */
package com.renlerex.ifccompressor;

import com.renlerex.ifc.compiler.StepPFCompiler;
import com.renlerex.ifccompressor.compressor.DataEntity;
import com.renlerex.ifccompressor.compressor.StepCompressor;
import com.renlerex.ifccompressor.compressor.StepCompressorFactory;
import com.renlerex.ifccompressor.compressor.StepProcessor;
import com.renlerex.ifccompressor.res.Res;
import com.renlerex.ifccompressor.utils.BrowserLauncher;
import com.renlerex.ifccompressor.utils.CompressorUtils;
import com.renlerex.ifccompressor.utils.FileTypeFilter;
import com.renlerex.ifccompressor.utils.SwingWorker;
import com.sun.java.swing.plaf.windows.WindowsLookAndFeel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * 
 * Main UI class to run IFC Optimiser
 *
 */
public class IfcCompressor extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * Fixed pixel size of the background panel; ProgressPanel takes its width and derives its
	 * height by subtracting 220.
	 */
	private static final int BACKGROUND_HEIGHT = 343;
	private static final int BACKGROUND_WIDTH = 600;

	/**
	 * Background colour of the two read-only text fields.
	 */
	private static final Color BACK_GROUND = Color.WHITE;

	/**
	 * Text colour of the text fields and the zip checkbox.
	 */
	private static final Color FORE_GROUND = Color.BLACK;

	/**
	 * Preference key, looked up in the resource bundle, under which the last file selected in the
	 * chooser is stored when the window closes and read back when the chooser is built.
	 */
	private static final String KEY_RECENT_FILE = Res.getString("IfcCompressor.RECENT_FILE");

	/**
	 * Extensions are kept without the dot; the filters and getNewName both add or expect the
	 * separator themselves.
	 */
	private static final String IFCZIP = "ifczip";
	private static final String IFC = "ifc";
	private static final String ZIP = "zip";
	private final FileTypeFilter ifcFilter = new FileTypeFilter(IFC, "IFC File");
	private final FileTypeFilter zipFilter = new FileTypeFilter(ZIP, "ZIP File");
	private final FileTypeFilter ifczipFilter = new FileTypeFilter(IFCZIP, "IFCZIP File");
	/**
	 * Matches either archive extension; parseArguments uses it to decide that a single, not yet
	 * existing -out path is a zipped output file.
	 */
	private final FileTypeFilter zipAndIfczipFilter = new FileTypeFilter(new String[] { IFCZIP, ZIP });
	/**
	 * Matches every supported input type; openFile rejects anything it does not accept before
	 * checking existence or readability.
	 */
	private final FileTypeFilter allFilter = new FileTypeFilter(new String[] { IFC, IFCZIP, ZIP }, "IFC Model");

	/**
	 * Per-user preferences node keyed to this class's package, holding only the recent-file path.
	 */
	private final Preferences prefs = Preferences.userNodeForPackage(IfcCompressor.class);

	/**
	 * Static because main decides it from the look and feel before any frame or button exists;
	 * every button copies it into setOpaque.
	 */
	private static boolean opaqueButtons = true;

	private final OpenAction openAction = new OpenAction();
	private final CompressAction compressAction = new CompressAction();
	/**
	 * One compressor instance serves every file of a run, including all files of a command-line
	 * batch.
	 */
	private final StepCompressor compressor = new StepCompressor();

	/**
	 * Not final because processWindowEvent sets it to null after saving the recent file.
	 */
	private FileChooserWithWarning fileChooser = new FileChooserWithWarning();

	private final ShowLicenseAction showLicenseAction = new ShowLicenseAction();

	/**
	 * In window mode set by openFile; during a run the worker overwrites it with each file being
	 * processed, so it always names the latest source.
	 */
	private File currentSourceFile = null;
	/**
	 * Files to process: set from -in on the command line, or replaced by a one-element array
	 * before a window-mode run; getDestFileName reads its length to decide whether the target is a
	 * file or a folder.
	 */
	private File[] sourceFiles = null;

	private BackgroundPanel backgroundPanel = null;
	private JButton openButton = null;
	private JTextField sourceSizeTextField = null;
	private JButton compressButton = null;
	private ProgressPanel progressPanel = null;
	private JCheckBox zipCB = null;
	private JTextField targetTextField;
	private JButton showLicenseButton;

	/**
	 * Phases of the window workflow; updateStatus translates each one into enabled actions, field
	 * texts and progress reset.
	 */
	private static enum State {
		Initial, Source_File_Selected, Target_File_Selected, Compression, Compression_Done
	}

	private State currentState = State.Initial;
	/**
	 * The chosen output: in window mode the file picked in the save dialog, on the command line
	 * the -out path or the working directory.
	 */
	private File targetFile;
	/**
	 * Destination of the file currently being written, recomputed per source by getDestFileName.
	 */
	private File currentTargetFile;
	private String suffix = Res.getString("IfcCompressor.SUFFIX");
	/**
	 * Chooses between console output and dialogs in showFileError, setStatus and the result
	 * report.
	 */
	private boolean cmdLine = false;
	private boolean forceOverwrite = false;
	/**
	 * Extension given to outputs placed inside a target folder; defaults to zip and is changed by
	 * -ifc, -ifczip or the extension of a single target file.
	 */
	private String oExt = ZIP;

	/**
	 * Returns true only for the Windows look and feel when it is the classic variant, when the
	 * swing.noxp property is set, or when the desktop reports no active XP theme; every other look
	 * and feel gives false.
	 */
	private static boolean isClassicWindows(LookAndFeel laf) {
		if (laf instanceof WindowsLookAndFeel) {
			if (laf.getClass().getName().endsWith("WindowsClassicLookAndFeel"))
				return true;
			if (System.getProperty("swing.noxp") != null)
				return true;
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			boolean xpStyle = Boolean.TRUE.equals(toolkit.getDesktopProperty("win.xpstyle.themeActive"));
			if (!xpStyle) {
				return true;
			}
		}
		return false;
	}

	/**
	 * With no arguments, or with -rounding as the only argument, the window opens; any other
	 * argument list runs the command-line path. For example "-rounding" alone opens the window
	 * with rounding on, while "-rounding -in=a.ifc" goes through parseArguments.
	 */
	public static void main(String[] args) {
		if (args.length == 0 || args.length == 1 && args[0].equals("-rounding")) {
			// Set only on the window path; the command-line path leaves the default sort in place.
			System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
			try {
				// Keeps the country of the default locale but forces English; a failure here or in
				// setting the look and feel is only printed and startup continues.
				Locale.setDefault(new Locale("en", Locale.getDefault().getCountry()));
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e) {
				e.printStackTrace();
			}

			LookAndFeel lookAndFeel = UIManager.getLookAndFeel();
			opaqueButtons = isClassicWindows(lookAndFeel);

			// The frame is built and shown on the event dispatch thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					IfcCompressor compressor = new IfcCompressor();
					compressor.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
					CompressorUtils.roundDoubles = args.length == 1 && args[0].equals("-rounding");
					compressor.setLocationRelativeTo(null);
					compressor.setVisible(true);
				}
			});
		} else {
			// The command-line constructor never builds the content pane, and compress starts at
			// once with the parsed settings.
			new IfcCompressor(args).compress();
		}
	}

	public static boolean isOpaqueButtons() {
		return opaqueButtons;
	}

	/**
	 * Cuts the name at its last dot and appends extra and the new extension: ("model.ifc",
	 * "_optimized", "zip") gives "model_optimized.zip", "a.b.ifc" gives "a.b_optimized.zip", and a
	 * name with no dot such as "readme" gives "readme_optimized.zip".
	 */
	private static String getNewName(String oldName, String extra, String extension) {
		int i = oldName.lastIndexOf(".");
		if (i == -1)
			i = oldName.length();
		String name = oldName.substring(0, i);
		return name + extra + "." + extension;
	}

	/**
	 * This is the default constructor
	 */
	public IfcCompressor() {
		// Several icon sizes are handed over so the platform can pick the best fit for title bar,
		// task bar and switcher.
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		final Toolkit kit = Toolkit.getDefaultToolkit();
		this.setIconImages(Arrays
				.asList(new Image[] {
						kit.getImage(getClass().getResource(
								"/com/renlerex/ifccompressor/res/images/optimizer_16x16.png")),
						kit.getImage(getClass().getResource(
								"/com/renlerex/ifccompressor/res/images/optimizer_24x24.png")),
						kit.getImage(getClass().getResource(
								"/com/renlerex/ifccompressor/res/images/optimizer_32x32.png")),
						kit.getImage(getClass().getResource(
								"/com/renlerex/ifccompressor/res/images/optimizer_48x48.png")),
						kit.getImage(getClass().getResource(
								"/com/renlerex/ifccompressor/res/images/optimizer_64x64.png")),
						kit.getImage(getClass().getResource(
								"/com/renlerex/ifccompressor/res/images/optimizer_96x96.png")),
						kit.getImage(getClass().getResource(
								"/com/renlerex/ifccompressor/res/images/optimizer_128x128.png")),
						kit.getImage(getClass().getResource(
								"/com/renlerex/ifccompressor/res/images/optimizer_256x256.png")) }));

		this.setContentPane(getBackgroundPanel());
		this.setTitle(Res.getString("IfcCompressor.TITLE"));
		this.setResizable(false);
		// Packing after the content pane is set sizes the window to the fixed background size, and
		// updateStatus then fills the initial prompt texts.
		pack();

		updateStatus(State.Initial);
	}

	/**
	 * This is the command line constructor of <code>IFCCompressor</code>.
	 */
	public IfcCompressor(String[] args) {
		// cmdLine must be true before parsing so that any error in the arguments is printed
		// instead of shown in a dialog.
		cmdLine = true;
		parseArguments(args);
	}

	/**
	 * Arguments are applied in order, so of -ifc and -ifczip the last one wins and a later -in
	 * replaces an earlier one. -help, -license, a bad suffix or file name, and an unknown argument
	 * (through showUsage) end the process with System.exit, so arguments after them are never
	 * read.
	 */
	private void parseArguments(String[] args) {
		if (args == null || args.length == 0) {
			return;
		}

		// Without -out the outputs go to the working directory.
		targetFile = new File(System.getProperty("user.dir"));

		// Creating the checkbox here starts the zip choice at its default of selected; the final
		// choice is written back to it at the end so compress can read it in both modes.
		boolean zip = getZipCB().isSelected();
		for (String string : args) {
			string = string.trim();
			if (string.equals("-ifczip")) {
				zip = true;
				oExt = IFCZIP;
			} else if (string.equals("-ifc")) {
				zip = false;
				oExt = IFC;
			} else if (string.equals("-rounding")) {
				CompressorUtils.roundDoubles = true;
			} else if (string.equals("-help")) {
				showUsage();
			} else if (string.equals("-license")) {
				printLicenseToConsole();
			} else if (string.startsWith("-suffix=")) {
				String s = string.substring("-suffix=".length());
				if (s != null && !s.isEmpty()) {
					// the suffix must not contain characters that are invalid in file names
					if (!s.matches(".*[?:<>|\\\\/*\"].*")) {
						suffix = s;
					} else {
						showFileError(Res.getString("IfcCompressor.INVALID_ARG"),
								Res.getString("IfcCompressor.INVALID_SUFFIX") + s);
						System.exit(0);
					}
				}

			} else if (string.startsWith("-in=")) {
				sourceFiles = getSourceList(string.substring("-in=".length()));
			} else if (string.startsWith("-out=")) {
				String s = string.substring("-out=".length());
				// An empty -out value keeps the working directory as target.
				if (s != null && !s.isEmpty())
					targetFile = getDestination(s);
			} else if (string.equals("-force")) {
				forceOverwrite = true;
			} else {
				showFileError(Res.getString("ERROR"),
						Res.getString("IfcCompressor.UnsupportedArgument", string));
				showUsage();
			}
		}

		// Several sources need a folder target, created when missing. For a single source and a
		// target that is not a folder, new or existing, the target's extension decides: an ifc
		// name becomes a plain output file, a zip or ifczip name a zipped output file, and any
		// other name is created as a folder when it does not exist yet.
		if (sourceFiles != null && sourceFiles.length != 0) {
			if (sourceFiles.length > 1) {
				if (!targetFile.exists()) {
					targetFile.mkdir();
				} else if (!targetFile.isDirectory()) {
					showFileError(Res.getString("ERROR"),
							Res.getString("IfcCompressor.DestNotDirectory"));
					showUsage();
				}
			} else {
				if (sourceFiles.length == 1 && !targetFile.isDirectory()) {
					if (ifcFilter.accept(targetFile)) {
						oExt = ifcFilter.getExtension(targetFile);
						zip = false;
					} else if (zipAndIfczipFilter.accept(targetFile)) {
						oExt = ifcFilter.getExtension(targetFile);
						zip = true;
					} else {
						targetFile.mkdir();
					}
				}
			}
		} else {
			// Reached when -in was missing or named a folder without matching files; showUsage
			// then exits.
			showFileError(Res.getString("ERROR"), Res.getString("IfcCompressor.NoSourceFiles"));
			showUsage();
		}
		getZipCB().setSelected(zip);
	}

	/**
	 * Resolving the canonical path throws for names the file system cannot express; the file does
	 * not need to exist.
	 */
	private static boolean validateFilename(String string) {
		try {
			new File(string).getCanonicalPath();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Prints the bundled license text, or an error followed by an empty line when it cannot be
	 * read, and always exits.
	 */
	private void printLicenseToConsole() {
		URL resource = IfcCompressor.class.getResource("/com/renlerex/ifccompressor/res/license.txt");
		String licenseTxt = "";
		try {
			licenseTxt = readFile(resource.openStream());
		} catch (IOException e) {
			showFileError(Res.getString("IfcCompressor.CANNOT_READ_LICENSE"), "license.txt");
		}
		System.out.println(licenseTxt);
		System.exit(0);
	}

	/**
	 * Every call ends the process with exit code 0, so callers never continue after it.
	 */
	private void showUsage() {

		System.out
				.println(
						"\nUsage : \n\n\"Example IFC Optimizer.exe\" [-license] [-help] [ [-rounding] [-force] -in=dir|file1[;file2;file3;...] [-out=[file|dir [-ifczip|-ifc] [-suffix=_optimized] ]]]\n\n"
						+ "Description:\n\n "
						+ "\tExample IFC Optimizer is used for optimizing Open Standard IFC files. \n"
						+ "\tOptimization is lossless and compression is approximately 5-10%.\n\n"
						+ "Parameter List:\n\n"
						+ "\t-license \t: Print license on screen and ignores other options.\n\n"
						+ "\t-help    \t: Prints this help message and ignores other options.\n\n"
						+ "\t-rounding\t: Use floating point rounding.\n\n"
						+ "\t-force   \t: Force to overwrite existing compressed file(s) \n"
						+ "\t         \t  * Default action is to ask for confirmation.\n\n"
						+ "\t-in      \t: Source folder (optimizes ifc files from the folder)\n"
						+ "\t         \t  or file(s) (separated by \';\').\n\n"
						+ "\t-out     \t: Destination file or folder for compressed file(s).\n"
						+ "\t         \t  * If destination is a file then -ifczip -ifc & -suffix are ignored.\n\n"
						+ "\t-ifczip  \t: Forces output file(s) to be compressed .ifczip file(s)\n"
						+ "\t-ifc     \t: Forces output file(s) to be uncompressed .ifc file(s)\n"
						+ "\t         \t  By default output file(s) will be compressed .zip file(s).\n"
						+ "\t         \t  * Last specified option will be used.\n\n"
						+ "\t-suffix  \t: Suffix to be added to compressed file(s) \n"
						+ "\t         \t  * Default suffix is \"_optimized\".\n\n");
		System.exit(0);
	}

	/**
	 * Exits at once when the path cannot be resolved; otherwise returns it without checking that
	 * it exists.
	 */
	private File getDestination(String string) {
		if (!validateFilename(string)) {
			showFileError(Res.getString("IfcCompressor.INVALID_Filename"), string);
			System.exit(0);
		}
		return new File(string);
	}

	/**
	 * Splits on ';' and sorts before trimming, then skips empty entries and any entry equal to the
	 * trimmed one before it. For "b.ifc; a.ifc;a.ifc" the sorted order is " a.ifc", "a.ifc",
	 * "b.ifc"; after trimming the second equals the first and is skipped. An invalid or unreadable
	 * name exits the process.
	 */
	private File[] getSourceList(String string) {
		if (string == null) {
			return null;
		}
		String[] files = string.split(";");
		Arrays.sort(files);
		ArrayList<File> list = new ArrayList<File>(3);
		for (int i = 0; i < files.length; i++) {
			files[i] = files[i].trim();
			if (!(files[i].length() > 0) || files[i].equals(i - 1 < 0 ? null : files[i - 1])) {
				continue;
			}
			if (!validateFilename(files[i])) {
				showFileError(Res.getString("IfcCompressor.INVALID_Filename"), files[i]);
				System.exit(0);
			} else {
				File file = new File(files[i]);
				if (file.canRead()) {
					list.add(file);
				} else {
					showFileError(Res.getString("IfcCompressor.INFILE_CANNOT_READ"),
							file.getAbsolutePath());
					System.exit(0);
				}
			}
		}
		// A single folder is replaced by the files in it that the ifc filter accepts; with several
		// entries, folders stay in the list and the worker later skips them.
		if (list.size() == 1 && list.get(0).isDirectory()) {
			File file = list.get(0);
			list.clear();
			return file.listFiles(ifcFilter);
		} else {
			return list.toArray(new File[list.size()]);
		}
	}

	/**
	 * On closing, the chooser's current selection is saved as the recent file before exiting; the
	 * chooser is cleared so this runs once. All other window events keep their default handling.
	 */
	@Override
	protected void processWindowEvent(WindowEvent e) {
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			if (fileChooser != null) {
				File file = fileChooser.getSelectedFile();
				if (file != null) {
					prefs.put(KEY_RECENT_FILE, file.getAbsolutePath());
				}
				fileChooser = null;
			}
			System.exit(0);
		} else {
			super.processWindowEvent(e);
		}
	}

	/**
	 * This method initializes backgroundPanel
	 * 
	 * @return java.awt.Container
	 */
	private Container getBackgroundPanel() {
		if (backgroundPanel == null) {
			backgroundPanel = new BackgroundPanel();
			backgroundPanel.setLayout(new BorderLayout());
			final JPanel jContentPane = new JPanel();
			jContentPane.setOpaque(false);
			backgroundPanel.add(jContentPane, BorderLayout.CENTER);
			GridBagConstraints zipGBC = new GridBagConstraints();
			zipGBC.gridx = 0;
			zipGBC.gridy = 3;
			zipGBC.insets = new Insets(10, 10, 0, 10);
			zipGBC.anchor = GridBagConstraints.NORTHWEST;
			final GridBagConstraints targetGBC = new GridBagConstraints();
			targetGBC.gridx = 0;
			targetGBC.gridy = 2;
			targetGBC.anchor = GridBagConstraints.WEST;
			targetGBC.insets = new Insets(10, 10, 0, 0);
			targetGBC.fill = GridBagConstraints.HORIZONTAL;
			final GridBagConstraints targetFieldGBC = new GridBagConstraints();
			targetFieldGBC.gridx = 1;
			targetFieldGBC.gridy = 2;
			targetFieldGBC.anchor = GridBagConstraints.WEST;
			targetFieldGBC.insets = new Insets(10, 10, 0, 10);
			targetFieldGBC.fill = GridBagConstraints.BOTH;
			final GridBagConstraints sourceFieldGBC = new GridBagConstraints();
			sourceFieldGBC.fill = GridBagConstraints.BOTH;
			sourceFieldGBC.gridx = 1;
			sourceFieldGBC.gridy = 1;
			// Only the source field has horizontal weight, so column 1 takes all extra width and
			// the target field follows it through the shared column.
			sourceFieldGBC.weightx = 1.0;
			sourceFieldGBC.weighty = 0.0;
			sourceFieldGBC.insets = new Insets(10, 10, 0, 10);
			sourceFieldGBC.anchor = GridBagConstraints.WEST;
			final GridBagConstraints sourceGBC = new GridBagConstraints();
			sourceGBC.gridx = 0;
			sourceGBC.gridy = 1;
			sourceGBC.insets = new Insets(10, 10, 0, 0);
			sourceGBC.anchor = GridBagConstraints.NORTHWEST;
			sourceGBC.fill = GridBagConstraints.HORIZONTAL;
			final GridBagConstraints progressGBC = new GridBagConstraints();
			progressGBC.gridx = 0;
			progressGBC.gridy = 0;
			progressGBC.insets = new Insets(81, 0, 0, 0);
			progressGBC.fill = GridBagConstraints.HORIZONTAL;
			progressGBC.gridwidth = 2;
			progressGBC.weighty = 2.0;
			progressGBC.weightx = 1.0;
			progressGBC.anchor = GridBagConstraints.NORTHWEST;
			GridBagConstraints licenseGBC = new GridBagConstraints();
			licenseGBC.gridx = 1;
			licenseGBC.gridy = 3;
			licenseGBC.insets = new Insets(10, 10, 10, 10);
			licenseGBC.weighty = 0.0;
			licenseGBC.weightx = 0.0;
			licenseGBC.anchor = GridBagConstraints.NORTHEAST;
			jContentPane.setName("");
			jContentPane.setLayout(new GridBagLayout());
			jContentPane.add(getOpenButton(), sourceGBC);
			jContentPane.add(getSourceSizeTextField(), sourceFieldGBC);
			jContentPane.add(getCompressButton(), targetGBC);
			jContentPane.add(getTargetTextField(), targetFieldGBC);
			jContentPane.add(getProgressPanel(), progressGBC);
			jContentPane.add(getZipCB(), zipGBC);
			jContentPane.add(getShowLicenseButton(), licenseGBC);
		}
		return backgroundPanel;
	}

	private JButton getShowLicenseButton() {
		if (showLicenseButton == null) {
			showLicenseButton = new JButton(showLicenseAction);
			showLicenseButton.setOpaque(opaqueButtons);
			showLicenseButton.setHorizontalAlignment(SwingConstants.LEFT);
			showLicenseButton.setFocusPainted(false);
		}
		return showLicenseButton;
	}

	/**
	 * This method initializes zipCB
	 * 
	 * @return javax.swing.JCheckBox
	 */
	public JCheckBox getZipCB() {
		if (zipCB == null) {
			zipCB = new JCheckBox(Res.getString("IfcCompressor.ZIP_CHECKBOX.NAME"));
			zipCB.setToolTipText(Res.getString("IfcCompressor.ZIP_CHECKBOX.TOOLTIP"));
			zipCB.setSelected(true);
			zipCB.setOpaque(false);
			zipCB.setForeground(FORE_GROUND);
		}
		return zipCB;
	}

	/**
	 * This method initializes targetTextField
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getTargetTextField() {
		if (targetTextField == null) {
			targetTextField = new JTextField("");
			targetTextField.setEditable(false);
			targetTextField.setForeground(FORE_GROUND);
			targetTextField.setBackground(BACK_GROUND);
			// A double click after a finished run opens the folder holding targetFile through
			// Desktop, falling back to BrowserLauncher when Desktop throws; when Desktop is not
			// supported nothing opens. The work goes through the SwingWorker utility rather than
			// the click handler.
			targetTextField.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() == 2 && targetFile != null
							&& currentState == State.Compression_Done) {
						SwingWorker worker = new SwingWorker() {
							public Object construct() {
								final File parentFile = targetFile.getParentFile();
								try {
									if (Desktop.isDesktopSupported()) {
										Desktop.getDesktop().open(parentFile);
									}
								} catch (Exception e) {
									try {
										BrowserLauncher.openURL(parentFile);
									} catch (Exception ex) {
										e.printStackTrace();
										ex.printStackTrace();
									}
								}
								return null;
							}
						};
						worker.start();
					}
				}
			});
		}
		return targetTextField;
	}

	/**
	 * This method initializes openButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getOpenButton() {
		if (openButton == null) {
			openButton = new JButton(openAction);
			openButton.setOpaque(opaqueButtons);
			openButton.setHorizontalAlignment(SwingConstants.LEFT);
			openButton.setFocusPainted(false);
		}
		return openButton;
	}

	/**
	 * This method initializes sourceSizeTextField
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getSourceSizeTextField() {
		if (sourceSizeTextField == null) {
			sourceSizeTextField = new JTextField();
			sourceSizeTextField.setEditable(false);
			sourceSizeTextField.setForeground(FORE_GROUND);
			sourceSizeTextField.setBackground(BACK_GROUND);
			// Files dropped on the source field go through the same openFile checks as the open
			// dialog.
			sourceSizeTextField.setDropTarget(new FileDropTarget(sourceSizeTextField));
		}
		return sourceSizeTextField;
	}

	/**
	 * This method initializes compressButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getCompressButton() {
		if (compressButton == null) {
			compressButton = new JButton(compressAction);
			compressButton.setOpaque(opaqueButtons);
			compressButton.setHorizontalAlignment(SwingConstants.LEFT);
			compressButton.setFocusPainted(false);
		}
		return compressButton;
	}

	/**
	 * This method initializes progressPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private ProgressPanel getProgressPanel() {
		if (progressPanel == null) {
			progressPanel = new ProgressPanel();
		}
		return progressPanel;
	}

	/**
	 * Formats "name (size)" with CompressorUtils.getSize; a null file gives an empty string, which
	 * is how a cleared target empties its field.
	 */
	private String getFileNameAndSize(File file) {

		return file != null ? file.getName() + " (" + CompressorUtils.getSize(file.length()) + ")"
				: "";
	}

	/**
	 * Stores the new state first, since the target field's double-click handler reads it. Both
	 * selected states set the same controls; Compression disables both actions and the checkbox;
	 * Compression_Done restores the source prompt and clears the progress but keeps the target
	 * name so the user can open its folder.
	 */
	private void updateStatus(State currentStatus) {
		currentState = currentStatus;
		switch (currentStatus) {
		case Initial:
			openAction.setEnabled(true);
			compressAction.setEnabled(false);
			getSourceSizeTextField().setText(Res.getString("IfcCompressor.SELECT_DRAG_FILE"));
			getTargetTextField().setText("");
			getTargetTextField().setToolTipText("");
			getZipCB().setEnabled(true);
			getProgressPanel().setText("");
			getProgressPanel().setProgress(0);
			break;
		case Source_File_Selected:
			openAction.setEnabled(true);
			compressAction.setEnabled(true);
			// openFile clears targetFile before this state, so the target field is emptied.
			String targetFileNameAndSize = getFileNameAndSize(targetFile);
			getTargetTextField().setText(targetFileNameAndSize);
			getTargetTextField().setToolTipText(targetFileNameAndSize);
			getSourceSizeTextField().setText(getFileNameAndSize(currentSourceFile));
			getZipCB().setEnabled(true);
			break;
		case Target_File_Selected:
			openAction.setEnabled(true);
			compressAction.setEnabled(true);
			targetFileNameAndSize = getFileNameAndSize(targetFile);
			getTargetTextField().setText(targetFileNameAndSize);
			getTargetTextField().setToolTipText(targetFileNameAndSize);
			getSourceSizeTextField().setText(getFileNameAndSize(currentSourceFile));
			getZipCB().setEnabled(true);
			break;
		case Compression:
			openAction.setEnabled(false);
			compressAction.setEnabled(false);
			targetFileNameAndSize = getFileNameAndSize(targetFile);
			getTargetTextField().setText(targetFileNameAndSize);
			getTargetTextField().setToolTipText(targetFileNameAndSize);
			getSourceSizeTextField().setText(getFileNameAndSize(currentSourceFile));
			getZipCB().setEnabled(false);
			break;
		case Compression_Done:
			openAction.setEnabled(true);
			compressAction.setEnabled(false);
			targetFileNameAndSize = getFileNameAndSize(targetFile);
			getTargetTextField().setText(targetFileNameAndSize);
			getTargetTextField().setToolTipText(targetFileNameAndSize);
			getSourceSizeTextField().setText(Res.getString("IfcCompressor.SELECT_DRAG_FILE"));
			getZipCB().setEnabled(true);
			getProgressPanel().setText("");
			getProgressPanel().setProgress(0);
			break;
		default:
			break;
		}
	}

	/**
	 * Last percentage painted; setProgress only moves it forward, and setStatus resets it to 0 so
	 * each new phase starts an empty bar.
	 */
	private int progress = 0;

	public void setStatus(final String status) {
		if (!cmdLine) {
			getProgressPanel().setText(status);
			progress = 0;
		} else {
			System.out.println(status);
		}
	}

	/**
	 * The product is taken in long so large counts cannot overflow: 30,000,000 of 40,000,000 gives
	 * 3,000,000,000 / 40,000,000 = 75. maxValue must not be zero. Repaints happen only when the
	 * whole percentage grows.
	 */
	public void setProgress(int value, int maxValue) {
		int currentProgress = (int) (value * 100L / maxValue);
		if (currentProgress > progress) {
			progress = currentProgress;
			getProgressPanel().setProgress(progress);
		}
	}

	private final class OpenAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		private OpenAction() {
			putValue(NAME, Res.getString("OpenAction.NAME"));
		}

		/**
		 * Shared by the open dialog and drag-and-drop. Type, existence and readability are checked
		 * in that order, each failure reported through showFileError; on success any earlier
		 * target and status text are cleared.
		 */
		void openFile(File sourceFile) {
			if (allFilter.accept(sourceFile)) {
				if (sourceFile.exists()) {
					if (sourceFile.canRead()) {
						currentSourceFile = sourceFile;
						compressAction.setEnabled(sourceFile != null);
						setStatus("");
						targetFile = null;
						updateStatus(State.Source_File_Selected);
					} else {
						showFileError(Res.getString("OpenAction.FILE_CANNOT_READ"),
								sourceFile.getPath());
					}
				} else {
					showFileError(Res.getString("OpenAction.FILE_NOT_EXIST"), sourceFile.getPath());
				}
			} else {
				showFileError(Res.getString("OpenAction.UNSUPPORTED_FILE_TYPE"),
						sourceFile.getPath());
			}
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			// The chooser is shared with CompressAction, which swaps its filters and turns off the
			// accept-all filter, so the filters are rebuilt here before every open.
			fileChooser.resetChoosableFileFilters();
			fileChooser.addChoosableFileFilter(ifcFilter);
			fileChooser.addChoosableFileFilter(zipFilter);
			fileChooser.addChoosableFileFilter(ifczipFilter);
			fileChooser.addChoosableFileFilter(allFilter);
			fileChooser.setFileFilter(allFilter);

			if (currentSourceFile != null && currentSourceFile.exists()) {
				fileChooser.setSelectedFile(currentSourceFile);
			}

			if (fileChooser.showOpenDialog(IfcCompressor.this) == JFileChooser.APPROVE_OPTION) {
				File sourceFile = fileChooser.getSelectedFile();
				if (sourceFile != null) {
					openFile(sourceFile);
				}
			}
		}
	}

	/**
	 * Starts at the file remembered in preferences when it still exists; any error reading it is
	 * only printed. In save dialogs an existing file needs confirmation, and answering No keeps
	 * the dialog open.
	 */
	private final class FileChooserWithWarning extends JFileChooser {

		private static final long serialVersionUID = 1L;

		private FileChooserWithWarning() {
			try {
				String path = prefs.get(KEY_RECENT_FILE, null);

				if (path != null && path.length() > 0) {
					final File file = new File(path);
					if (file.exists()) {
						setSelectedFile(file);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void approveSelection() {
			if (getDialogType() == JFileChooser.SAVE_DIALOG) {
				File fFile = getSelectedFile();
				if (fFile.exists()) {
					String message = Res.getString("FileChooserWithWarning.FILE_EXIST");
					int selection = JOptionPane.showConfirmDialog(this, message, "",
							JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
					if (selection != JOptionPane.YES_OPTION) {
						return;
					}
				}
			}
			super.approveSelection();
		}
	}

	/**
	 * Shows the bundled license in a read-only, word-wrapped area inside a 500 by 400 scroll pane;
	 * read errors are only printed and no dialog appears.
	 */
	private class ShowLicenseAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		private ShowLicenseAction() {
			putValue(NAME, Res.getString("ShowLicenseAction.LICENSE_NAME"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {

			final JTextArea licenseTextArea = new JTextArea();
			licenseTextArea.setLineWrap(true);
			licenseTextArea.setWrapStyleWord(true);
			licenseTextArea.setEditable(false);
			licenseTextArea.setCaretPosition(0);

			final JScrollPane scrollPane = new JScrollPane(licenseTextArea);
			URL resource = IfcCompressor.class
					.getResource("/com/renlerex/ifccompressor/res/license.txt");
			try {
				String licenseTxt = readFile(resource.openStream());
				licenseTextArea.setText(licenseTxt);
				scrollPane.setPreferredSize(new Dimension(500, 400));
				// Queued so that it runs once the modal dialog is showing, putting the view back
				// at the top of the text.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						scrollPane.getViewport().setViewPosition(new Point(0, 0));
					}
				});
				JOptionPane.showMessageDialog(IfcCompressor.this, scrollPane,
						Res.getString("ShowLicenseAction.DIALOG_LICENSE_TITLE"),
						JOptionPane.PLAIN_MESSAGE, null);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Each byte is appended as one char, so every byte value maps to exactly one character. Both
	 * the buffering wrapper and the given stream are closed before returning.
	 */
	private String readFile(InputStream stream) throws IOException {
		StringBuffer s = new StringBuffer(3000);
		BufferedInputStream bis = null;
		byte[] buf = new byte[1024];
		if (stream instanceof BufferedInputStream)
			bis = (BufferedInputStream) stream;
		else
			bis = new BufferedInputStream(stream);
		while (bis.available() > 0) {
			int length = bis.read(buf);
			for (int i = 0; i < length; ++i) {
				s.append((char) buf[i]);
			}
		}
		bis.close();
		stream.close();
		return s.toString();
	}

	/**
	 * Fixed-size panel that only draws its image at the origin, without the default background
	 * fill.
	 */
	private final static class BackgroundPanel extends JPanel {

		private static final long serialVersionUID = 1L;

		private final ImageIcon icon;

		public BackgroundPanel() {
			super();
			setLayout(null);

			icon = new ImageIcon(
					IfcCompressor.class
							.getResource("/com/renlerex/ifccompressor/res/images/background.png"));
			Dimension dimension = new Dimension(BACKGROUND_WIDTH, BACKGROUND_HEIGHT);
			setSize(dimension);
			setMinimumSize(dimension);
			setMaximumSize(dimension);
			setPreferredSize(dimension);
		}

		@Override
		public void paintComponent(Graphics g) {
			g.drawImage(icon.getImage(), 0, 0, this);
		}

	}

	/**
	 * Transparent panel that draws a status line and a fading band whose right edge moves across
	 * with the percentage.
	 */
	private final static class ProgressPanel extends JPanel {

		private static final Color GRAD_START_COLOR = new Color(0.0f, 0.0f, 0.0f, 0.0f);
		private static final Color GRAD_END_COLOR = new Color(255, 201, 0, 128);

		private static final long serialVersionUID = 1L;

		private int progress = 0;

		private String text = "";

		public ProgressPanel() {
			super();

			setLayout(null);
			setOpaque(false);
			Dimension dimension = new Dimension(BACKGROUND_WIDTH, BACKGROUND_HEIGHT - 220);
			setSize(dimension);
			setMinimumSize(dimension);
			setMaximumSize(dimension);
			setPreferredSize(dimension);
		}

		public void setProgress(int progress) {
			if (this.progress != progress) {
				this.progress = progress;
				repaint();
			}
		}

		public void setText(String text) {
			if (!this.text.equals(text)) {
				this.text = text;
				repaint();
			}
		}

		@Override
		public void paintComponent(Graphics g) {
			// For width 600 and progress 50 the edge is 600 * 50 / 99 = 303 and the band spans 300
			// pixels, from x = 3 to 303, fading from fully transparent to the end colour at alpha
			// 128. At progress 0 the band lies wholly left of the panel; at 99 it ends at the
			// right edge.
			final int gradLocation = getWidth() * progress / 99;
			final int gradSize = getWidth() / 2;

			final Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setPaint(new GradientPaint(new Point(gradLocation - gradSize, 0), GRAD_START_COLOR,
					new Point(gradLocation, 0), GRAD_END_COLOR));

			g2d.fillRect(gradLocation - gradSize, 0, gradSize, getHeight());

			g2d.setColor(Color.BLACK);
			g2d.drawString(text, 15, 25);

		}
	}

	/**
	 * Disabled until a source is chosen; openFile and updateStatus enable it.
	 */
	private final class CompressAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		private CompressAction() {
			putValue(NAME, Res.getString("CompressAction.NAME"));
			setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			if (currentSourceFile != null) {
				File targetFile = null;
				fileChooser.setCurrentDirectory(currentSourceFile);
				fileChooser.setAcceptAllFileFilterUsed(false);

				boolean useZip = getZipCB().isSelected();
				fileChooser.resetChoosableFileFilters();

				if (useZip) {
					fileChooser.addChoosableFileFilter(zipFilter);
					fileChooser.addChoosableFileFilter(ifczipFilter);
					fileChooser.setFileFilter(zipFilter);
				} else {
					fileChooser.setFileFilter(ifcFilter);
				}
				File newFile = new File(currentSourceFile,
						getNewName(currentSourceFile.getName(), suffix, useZip ? ZIP : IFC));
				fileChooser.setSelectedFile(newFile);

				if (fileChooser.showSaveDialog(IfcCompressor.this) == JFileChooser.APPROVE_OPTION) {
					targetFile = fileChooser.getSelectedFile();
				}

				// A cancelled dialog leaves targetFile null. An existing target that cannot be
				// written, or one equal to the source, is refused; otherwise the run starts.
				if (targetFile != null) {
					if (targetFile.exists() && !targetFile.canWrite()) {
						showFileError(Res.getString("CompressAction.WRITE_PROTECTED.NAME"),
								Res.getString("CompressAction.FILE_IS_WRITE_PROTECTED",
										targetFile.getPath()));
					} else {
						if (targetFile.exists() && currentSourceFile.equals(targetFile)) {
							showFileError(Res.getString("CompressAction.WRITE_PROTECTED.NAME"),
									Res.getString("CompressAction.SAME_SOURCE_DESTINATION"));
						} else {
							startCompress(currentSourceFile, targetFile);
						}
					}
				}
			}
		}

		/**
		 * The zip flag is read from the checkbox at the moment the run starts.
		 */
		protected void startCompress(File source, File target) {
			compress(source, target, getZipCB().isSelected());
		}
	}

	/**
	 * Accepts every drag. On drop, only the first file of a file list is opened; a URI list is
	 * just printed to standard output, and any failure is printed.
	 */
	private class FileDropTarget extends DropTarget {

		private static final long serialVersionUID = 1L;

		public FileDropTarget(JComponent component) {
			setComponent(component);
			IfcCompressor.this.setDropTarget(this);
		}

		@Override
		public synchronized void dragEnter(DropTargetDragEvent dtde) {
			super.dragEnter(dtde);
			dtde.acceptDrag(dtde.getDropAction());
		}

		@Override
		public synchronized void drop(DropTargetDropEvent dtde) {
			dtde.acceptDrop(dtde.getDropAction());
			Transferable transferable = dtde.getTransferable();

			try {
				DataFlavor uriListFlavor = new DataFlavor("text/uri-list;class=java.lang.String");
				if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
					List data = (List) transferable.getTransferData(DataFlavor.javaFileListFlavor);
					if (data.size() > 0) {
						openAction.openFile((File) data.get(0));
					}
				} else if (transferable.isDataFlavorSupported(uriListFlavor)) {
					String data = (String) transferable.getTransferData(uriListFlavor);
					System.out.println(data);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Counts the bytes requested by each read, not those returned, and every time the count passes
	 * one hundredth of the expected total it adds one percent. With 1,000,000 bytes expected the
	 * step is 10,000; a 16,384-byte read gives 1 percent and carries 6,384 over. One call adds at
	 * most one step. A total below 100, including -1 for a zip entry of unknown size, gives a step
	 * of 0, so every read adds a step.
	 */
	private class ProgressInputStream extends BufferedInputStream {
		private long bytes = 0;
		private int progress = 0;
		private final long stepBytes;

		protected ProgressInputStream(InputStream in, long totalBytes) {
			super(in, 16 * 1024);
			this.stepBytes = totalBytes / 100;
		}

		@Override
		public int read() throws IOException {
			bytes++;
			if (bytes > stepBytes) {
				bytes -= stepBytes;
				setProgress(++progress, 100);
			}
			return super.read();
		}

		@Override
		public int read(byte[] b) throws IOException {
			bytes += b.length;
			if (bytes > stepBytes) {
				bytes -= stepBytes;
				setProgress(++progress, 100);
			}
			return super.read(b);
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			bytes += len;
			if (bytes > stepBytes) {
				bytes -= stepBytes;
				setProgress(++progress, 100);
			}
			return super.read(b, off, len);
		}
	}

	/**
	 * Shown as a modal dialog over the window, or printed as "title : message" in command-line
	 * mode.
	 */
	private void showFileError(String title, String message) {
		if (!cmdLine)
			JOptionPane.showMessageDialog(getContentPane(), message, title, JOptionPane.ERROR_MESSAGE);
		else
			System.out.println("\n" + title + " : " + message);
	}

	/**
	 * Tries the file as a zip and reads its first entry when that entry is not a folder, using the
	 * entry's uncompressed size for progress. A file that is not a zip, or whose first entry is a
	 * folder, is read as plain bytes; other read errors are reported and then fall back the same
	 * way. Returns null only when the file cannot be found.
	 */
	private InputStream getInputStream(File file) {
		InputStream fis = null;
		long length = file.length();
		try {
			try {
				ZipFile zipFile = new ZipFile(file);
				Enumeration<?> entries = zipFile.entries();
				if (entries.hasMoreElements()) {
					ZipEntry entry = (ZipEntry) entries.nextElement();
					if (!entry.isDirectory()) {
						length = entry.getSize();
						fis = zipFile.getInputStream(entry);
					}
				}
			} catch (ZipException e) {
				fis = null;
			} catch (FileNotFoundException e) {
				showFileError(Res.getString("ProgressInputStream.FILE_NOT_FOUND"), e.getMessage());
				return null;
			} catch (IOException e) {
				showFileError(Res.getString("ProgressInputStream.FILE_READING_ERROR"),
						e.getMessage());
			}
			if (fis == null) {
				fis = new FileInputStream(file);
			}
		} catch (FileNotFoundException e) {
			showFileError(Res.getString("ProgressInputStream.FILE_NOT_FOUND"), e.getMessage());
			return null;
		}
		return new ProgressInputStream(fis, length);
	}

	/**
	 * Creates or truncates the file. Zipped output holds one entry named after the file with an
	 * ifc extension, so "house_optimized.zip" gets "house_optimized.ifc"; plain output gets a
	 * 50,000-byte buffer. Text is written as UTF-8 without automatic flushing, and null is
	 * returned after reporting any failure.
	 */
	private PrintStream getOutputStream(File file, boolean zip) {
		OutputStream out = null;
		try {
			FileOutputStream fos = new FileOutputStream(file);
			if (zip) {
				ZipOutputStream zos = new ZipOutputStream(fos);
				String entryName = getNewName(file.getName(), "", IFC);
				ZipEntry entry = new ZipEntry(entryName);
				zos.putNextEntry(entry);
				out = zos;
			} else {
				out = new BufferedOutputStream(fos, 50 * 1000);
			}
		} catch (FileNotFoundException e) {
			showFileError(Res.getString("ProgressInputStream.FILE_NOT_FOUND"), e.getMessage());
			return null;
		} catch (IOException e) {
			showFileError(Res.getString("ProgressInputStream.FILE_WRITING_ERROR"), e.getMessage());
			return null;
		}
		try {
			return new PrintStream(out, false, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			showFileError("SEVERE ERROR", "SEVERE ERROR: UTF-8 not supported");
			return null;
		}
	}

	/**
	 * Replacing sourceFiles with this single file makes getDestFileName use the chosen target
	 * itself instead of treating it as a folder.
	 */
	private void compress(File source, File target, boolean zip) {
		sourceFiles = new File[] { source };
		compress(sourceFiles, target, zip);
	}

	/**
	 * Command-line start: unless -force was given, existing outputs are confirmed first; an error
	 * reading the console abandons the whole run.
	 */
	public void compress() {
		if (!forceOverwrite && cmdLine) {
			try {
				getOverwriteOptions();
			} catch (IOException e) {
				return;
			}
		}
		compress(sourceFiles, targetFile, getZipCB().isSelected());
	}

	/**
	 * For each source whose output exists, asks until Y, N or A is typed in either case: N drops
	 * that source, A allows all remaining overwrites and ends the questions, and end of input
	 * exits. sourceFiles is then replaced by the sources left.
	 */
	private void getOverwriteOptions() throws IOException {
		ArrayList<File> sources = new ArrayList<File>(Arrays.asList(sourceFiles));
		Iterator<File> iter = sources.iterator();
		BufferedReader br = new BufferedReader(
				new InputStreamReader(System.in, Charset.forName("UTF-8")));
		while (iter.hasNext()) {
			File file = iter.next();
			File destFileName = getDestFileName(file, getZipCB().isSelected());
			if (destFileName.exists()) {
				boolean rightOpt = false;
				while (!rightOpt) {
					System.out
							.println(Res.getString("IfcCompressor.Overwrite",
									destFileName.getAbsolutePath()));
					String option = br.readLine();
					if (option == null)
						System.exit(0);
					else if (option.toUpperCase().equals("Y")) {
						rightOpt = true;
					} else if (option.toUpperCase().equals("N")) {
						iter.remove();
						rightOpt = true;
					} else if (option.toUpperCase().equals("A")) {
						forceOverwrite = true;
						rightOpt = true;
					}
				}
			}
			if (forceOverwrite)
				break;
		}
		sourceFiles = sources.toArray(new File[sources.size()]);
	}

	/**
	 * Stores the target and returns once the worker is started; the worker processes the
	 * non-folder sources one after another.
	 */
	private void compress(final File[] sources, File target, final boolean zip) {
		this.targetFile = target;
		SwingWorker worker = new SwingWorker() {
			public Object construct() {
				for (File file : sources) {
					if (!file.isDirectory()) {
						compress(file);
					}
				}
				return null;
			}

			// Per file: open the input, work out the destination, refuse to overwrite the source,
			// open the output, parse into the factory, take entities and headers, call
			// clearMemory, compress, then write the STEP structure: the ISO-10303-21 line, header
			// section, data section and closing line.
			private void compress(final File file) {
				updateStatus(State.Target_File_Selected);

				final InputStream in = getInputStream(file);
				currentTargetFile = getDestFileName(file, zip);
				currentSourceFile = file;

				if (currentSourceFile.equals(currentTargetFile)) {
					showFileError(Res.getString("IfcCompressor.SrcOverwriteTitle"),
							Res.getString("IfcCompressor.SrcOverwrite"));
					return;
				}

				final PrintStream out = getOutputStream(currentTargetFile, zip);

				try {
					// A null stream has already been reported; the file is skipped, and the
					// finally block still marks the state done.
					if (in != null && out != null) {
						setStatus(Res.getString("ProgressInputStream.READING_FILE",
								file.getAbsolutePath()));
						@SuppressWarnings({ "rawtypes" })
						final StepCompressorFactory compressorFactory = new StepCompressorFactory();

						compressorFactory.init();
						updateStatus(State.Compression);
						StepPFCompiler.parseStepFile(in, compressorFactory, false);
						in.close();

						final ArrayList<DataEntity> dataEntities = compressorFactory
								.getDataEntities();
						@SuppressWarnings("rawtypes")
						final HashMap headers = compressorFactory.getHeaders();
						compressorFactory.clearMemory();

						final StepProcessor stepProcessor = compressorFactory.getStepProcessor();

						final DataEntity[] compressed = compressor.compress(stepProcessor,
								dataEntities, IfcCompressor.this);
						long currentTimeMillis = System.currentTimeMillis();
						setStatus("Writing File " + currentTargetFile.getAbsolutePath());
						out.println("ISO-10303-21;");
						printHeaders(headers, out);
						printData(compressed, out);
						out.print("END-ISO-10303-21;");
						out.close();
						// The write time is printed to standard output in both modes.
						System.out.println("File writing time of " + file + " : "
								+ (System.currentTimeMillis() - currentTimeMillis) + "ms");

						final String size = CompressorUtils.getSize(currentTargetFile.length());
						setStatus(Res.getString("ProgressInputStream.OPTIMIZATION_DONE", size));
						showCompressionResult();
					}
				} catch (Throwable e) {
					setStatus(Res.getString("ProgressInputStream.OPTIMIZATION_FAILED"));
					showFileError(Res.getString("ProgressInputStream.OPTIMIZATION_FAILED"),
							e.getMessage());
					return;
				} finally {
					if (out != null)
						out.close();
					updateStatus(State.Compression_Done);
				}
			}

			// In window mode the result dialog compares the source with the chosen target. On the
			// console the saving is 1 minus target size over source size, both uncompressed:
			// 1,000,000 and 900,000 bytes give 0.1, printed as "10%" by the default percent
			// format.
			private void showCompressionResult() {
				if (!cmdLine) {
					ResultDialog resultDialog = new ResultDialog(IfcCompressor.this,
							currentSourceFile, targetFile);
					resultDialog.setVisible(true);
				} else {
					long uncompressedSourceSize = CompressorUtils
							.getUncompressedSize(currentSourceFile);
					long uncompressedTargetSize = CompressorUtils
							.getUncompressedSize(currentTargetFile);
					double compressionRatio = 1.0D - uncompressedTargetSize
							/ (double) uncompressedSourceSize;
					String percents = NumberFormat.getPercentInstance().format(compressionRatio);
					System.out.println(
							Res.getString("ResultDialog.OPTIMIZATION_RATIO", percents));
				}
			}
		};
		worker.start();
	}

	/**
	 * With one source and a target that is missing or a regular file, the target is used as is.
	 * Otherwise the target is a folder and the name is the source's base name plus suffix and
	 * oExt: "walls.ifc" into "out" with "_optimized" and "ifczip" gives
	 * out/walls_optimized.ifczip.
	 */
	private File getDestFileName(File file, boolean zip) {
		if (sourceFiles.length == 1) {
			if (!targetFile.exists() || targetFile.isFile()) {
				return targetFile;
			}
		}
		return new File(targetFile, getNewName(file.getName(), suffix, oExt));
	}

	/**
	 * Writes each header key followed by its value and a semicolon, in the map's iteration order,
	 * which for the parser's LinkedHashMap is the order the headers were read.
	 */
	protected void printHeaders(@SuppressWarnings("rawtypes") HashMap headers, PrintStream ps) {
		ps.println("HEADER;");
		@SuppressWarnings({ "rawtypes" })
		Iterator iter = headers.keySet().iterator();
		while (iter.hasNext()) {
			Object key = iter.next();
			ps.print(key);
			CompressorUtils.print(ps, headers.get(key));
			ps.println(';');

		}
		ps.println("ENDSEC;");
	}

	/**
	 * Each entity prints itself. Progress is reported after every entity with a count that is
	 * never zero inside the loop; with no entities only the empty DATA section is written.
	 */
	protected void printData(DataEntity[] compressed, PrintStream ps) {
		ps.println("DATA;");
		int nEntities = compressed.length;
		for (int i = 0; i < nEntities; i++) {
			compressed[i].print(ps);
			setProgress(i, nEntities);
		}
		ps.println("ENDSEC;");
	}

}
