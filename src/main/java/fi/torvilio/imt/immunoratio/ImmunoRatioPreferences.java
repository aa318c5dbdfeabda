package fi.torvilio.imt.immunoratio;

import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.gui.GenericDialog;
import ij.gui.PolygonRoi;
import ij.io.DirectoryChooser;
import ij.io.OpenDialog;
import ij.measure.Calibration;

import java.awt.Color;
import java.io.File;
import java.util.Vector;

/**
 * Contains all ImmunoRatio preferences, show them in a dialog and take care of saving/loading them from/to a persistant store.
 */
public class ImmunoRatioPreferences {
	/**
	 * Title of main dialog.
	 */
	private static String mainDialogTitle = "ImmunoRatio " + Constants.VERSION_NUMBER;
	
	/**
	 * ImageJ main dialog.
	 */
	private GenericDialog mainDialog = null;
	
	
	/**
	 * Panel containing all GUI elements of the main dialog
	 */
	private ButtonPanel buttonPanel = null;
	
	/**
	 * As all adjustment configurations are processed in a batch mode, this field contains a list of
	 * image files that are to be procesed sequentially with the same settings.
	 */
	private Vector<File> sourceImages = new Vector<File>(3);
		
	/**
	 * An optional blankfieldFile that will be subtracted from the source image before processing.
	 */
	private File blankfieldFile = null;
	
	/**
	 * Log file that measurements are written into.
	 */
	private File logFile = null;
	
	/**
	 * Resulting images (if requested by the user) will be saved to this directory.
	 */
	private File resultImageDirectory = null;
	
	/**
	 * If sourceImageCopyDirectory is non-blank, copies of the source images are saved
	 * to this directory.
	 */
	private File sourceImageCopyDirectory = null;
	
	/**
	 * Blue threshold adjustment to be used in the analyzer.
	 */
	private int blueThresholdAdjustment = 0;
	
	/**
	 * Brown threshold adjustment to be used in the analyzer.
	 */
	private int brownThresholdAdjustment = 0;
	
	/**
	 * Image resolution in pixels/µm.
	 */
	private float scalePixelsPerUm = 4.0f;
	
	/**
	 * Unique identifier for the sample under analysis. For example: an identifier
	 * matching the log file's specified column containing the sample identifier.
	 */ 
	private String sampleIdentifier = "";
	
	/**
	 * Result correction coefficients (a, b, c, d)
	 */
	private float resultCorrectionCoefficientA = 6.442e-05f; 
	/**
	 * These defaults are shown in the dialog only when no stored value exists. Once the dialog is
	 * confirmed they are saved and are no longer used as fallbacks.
	 */
	private float resultCorrectionCoefficientB = -0.001984f;
	private float resultCorrectionCoefficientC = 0.611f;
	private float resultCorrectionCoefficientD = 0.4321f;
	
	
	/**
	 * Whether the user should be asked for a sample identifier for each analysed ROI.
	 */
	private boolean askSampleIdentifier_ = false;
	
	/**
	 * Region of interest that is set in the source image.
	 */
	private PolygonRoi roiPolygon = null;
	
	
	/**
	 * constructPreferencesDialog must run before showPreferencesDialog or any browse handler,
	 * since mainDialog and buttonPanel start as null.
	 */
	public ImmunoRatioPreferences() { }
	
	/**
	 * Performs simple file-related sanity checks on the input.
	 * @return true unless some sanity check was negative
	 */
	public boolean checkFileDependencies() {
		// Files and directories that do not exist pass these checks. Only existing ones are tested
		// for access. The source image copy directory is not checked here.
		if(this.blankfieldFile != null && this.blankfieldFile.exists() && !blankfieldFile.canRead())
			{ IJ.error("Cannot read blankfield image file."); return false; }
		if(this.logFile != null && this.logFile.exists() && !logFile.canWrite())
			{ IJ.error("Cannot write to log file."); return false; }
		if(resultImageDirectory != null && resultImageDirectory.exists() && !resultImageDirectory.canWrite())
			{ IJ.error("Cannot write into the result image directory."); return false; }
		// mkdir creates only the last path component. If the parent directory is missing it
		// returns false and the check fails.
		if(resultImageDirectory != null && !resultImageDirectory.exists())
			if(!resultImageDirectory.mkdir())
			{ IJ.error("Cannot create result image directory."); return false; }
			
		return true;
	}
	
	/**
	 * Displays a preference dialog making changes to preferences possible while the program runs. They
	 * are restored when next the program is loaded.
	 * @return true if user confirms the dialog, false if user cancels the dialog
	 */
	public boolean showPreferencesDialog() {
		
		// Show a dialog and wait for confirmation (OK, Cancel)
		mainDialog.showDialog();
		// On cancel, neither the fields nor the stored preferences change.
		if(mainDialog.wasCanceled())
			return false;
		
		// Fields will contain the confirmed values in the text fields
		this.getGUIComponentContent();
		
		// We still persist values to the permanent settings store
		this.savePreferences();
		
		// User confirmed the values
		return true;
		
	}
	
	/**
	 * Shows a dialog and lets user chose the blankfield image. Puts the selected file's path
	 * into the blankfield image text field.
	 */
	public void onBrowseBlankfieldButtonClicked()
	{
		// OpenDialog returns a null file name when the user cancels, and in that case the text
		// field keeps its previous value. The directory part is concatenated directly, so it is
		// expected to end with a separator.
		OpenDialog od = new OpenDialog("Select blankfield image", "");
		String filename = od.getFileName();
		if(filename == null || filename.isEmpty()) 
			return;
		else
			buttonPanel.getBlankfieldImage().setText(od.getDirectory() + od.getFileName());	
	}
	
	/**
	 * Lets user to change save file for logs.
	 */
	public void onBrowseLogFileButtonClicked()
	{
		OpenDialog od = new OpenDialog("Specify log file", "");
		String filename = od.getFileName();
		if(filename == null || filename.isEmpty()) 
			return;
		else
			buttonPanel.getLogFile().setText(od.getDirectory() + od.getFileName());
	}
	
	/**
	 * Lets user to change result images save location.
	 */
	public void onBrowseResultImageDirectoryButtonClicked()
	{
		// A null or empty directory means the chooser was cancelled, and the field is left as it
		// was.
		DirectoryChooser dc = new DirectoryChooser("Select a directory");
		String dir = dc.getDirectory();
		if(dir == null || dir.isEmpty())
			return;
		else
			this.buttonPanel.getResultImageDirectory().setText(dir);
	}
	
	/**
	 * Lets user to change source image copy location.
	 */
	public void onBrowseSourceImageCopyDirectoryButtonClicked()
	{
		DirectoryChooser dc = new DirectoryChooser("Select a directory");
		String dir = dc.getDirectory();
		if(dir == null || dir.isEmpty())
			return;
		else
			this.buttonPanel.getSourceImageCopyDirectory().setText(dir);
	}
	
	/**
	 * Constructs the main window GUI components.
	 */
	public void constructPreferencesDialog() {
		// Every call builds a new dialog and panel and reloads their contents from the stored
		// preferences.
		this.mainDialog = new GenericDialog(ImmunoRatioPreferences.mainDialogTitle);
		this.mainDialog.setBackground(Color.WHITE);
		
		// Construct the "button panel" which contains a few specialised GUI components
		this.buttonPanel = new ButtonPanel(this);
		
		// Load previously selected settings
		String value = null;
	
		value = Prefs.get( "immunoRatio.blankfieldImage", "" );
		// The placeholder starts with '<' on purpose: getGUIComponentContent treats any text
		// beginning with '<' as "no file", so the placeholder text and that check must change
		// together. A real path starting with '<' would also be read as none.
		if(value.isEmpty()) value = "<blank if none>";
		this.buttonPanel.getBlankfieldImage().setText(value);
		
		value = Prefs.get( "immunoRatio.logFile", "" );
		if(value.isEmpty()) value = "<blank if none>";
		this.buttonPanel.getLogFile().setText(value);
		
		value = Prefs.get( "immunoRatio.resultImageDirectory", "" );
		if(value.isEmpty()) value = "<blank if none>";
		this.buttonPanel.getResultImageDirectory().setText(value);
		
		value = Prefs.get( "immunoRatio.sourceImageCopyDirectory", "" );
		if(value.isEmpty()) value = "<blank if none>";
		this.buttonPanel.getSourceImageCopyDirectory().setText(value);
		
		// The field's current value is the fallback, so an absent preference shows 0.
		value = Prefs.get( "immunoRatio.brownThresholdAdjustment", "" );
		if(value.isEmpty()) value = String.valueOf(this.brownThresholdAdjustment);
		// Integer.valueOf throws if the stored preference is not an integer. The slider and its
		// text field are set from the same string so they start in agreement.
		this.buttonPanel.getBrownThresholdSlider().setValue(Integer.valueOf(value));
		this.buttonPanel.getBrownThresholdAdjustment().setText(value);
		
		value = Prefs.get( "immunoRatio.blueThresholdAdjustment", "" );
		if(value.isEmpty()) value = String.valueOf(this.blueThresholdAdjustment);
		this.buttonPanel.getBlueThresholdSlider().setValue(Integer.valueOf(value));
		this.buttonPanel.getBlueThresholdAdjustment().setText(value);
		
		// Checks whether a global calibration is set. If so, uses that as the scale. 
		ImagePlus dummyImage = new ImagePlus();
		Calibration calibration = dummyImage.getGlobalCalibration();
		// With no global calibration set, the scale falls back to the stored preference and then
		// to the field default of 4.0.
		if(calibration == null) {
			value = Prefs.get( "immunoRatio.scalePixelsPerUm", "" );
			if(value.isEmpty()) value = String.valueOf(this.scalePixelsPerUm);
		}
		else {
			if(calibration.pixelHeight != calibration.pixelWidth) IJ.error("Warning: only square pixels supported.");
			// pixelWidth is the size of one pixel in calibrated units, so its inverse is pixels
			// per unit. For example, 0.25 per pixel gives 4.0. When a global calibration exists,
			// the stored preference is ignored, and non-square pixels only trigger a warning
			// before the width is used anyway.
			value = String.valueOf(1.0 / calibration.pixelWidth);
		}
		this.buttonPanel.getScalePixelsPerUm().setText(value);
				
		// Result correction coefficients
		value = Prefs.get( "immunoRatio.resultCorrectionCoefficientA", "" );
		// String.valueOf on a float may use exponent form, for example 6.442E-5, which
		// Float.valueOf in getGUIComponentContent parses back unchanged.
		if(value.isEmpty()) value = String.valueOf(this.resultCorrectionCoefficientA);
		this.buttonPanel.getResultCorrectionCoefficientA().setText(value);
		value = Prefs.get( "immunoRatio.resultCorrectionCoefficientB", "" );
		if(value.isEmpty()) value = String.valueOf(this.resultCorrectionCoefficientB);
		this.buttonPanel.getResultCorrectionCoefficientB().setText(value);
		value = Prefs.get( "immunoRatio.resultCorrectionCoefficientC", "" );
		if(value.isEmpty()) value = String.valueOf(this.resultCorrectionCoefficientC);
		this.buttonPanel.getResultCorrectionCoefficientC().setText(value);
		value = Prefs.get( "immunoRatio.resultCorrectionCoefficientD", "" );
		if(value.isEmpty()) value = String.valueOf(this.resultCorrectionCoefficientD);
		this.buttonPanel.getResultCorrectionCoefficientD().setText(value);
		
		// The default here is "false" rather than "", so the empty fallback is reached only if an
		// empty string was stored. Any text other than "true", ignoring case, gives an unchecked
		// box.
		value = Prefs.get( "immunoRatio.askSampleIdentifier", "false" );
		if(value.isEmpty()) value = String.valueOf(this.askSampleIdentifier_);
		this.buttonPanel.getAskSampleIdentifier().setState(value.equalsIgnoreCase("true"));
		
		// Attach the panel's components to the generic dialog
		mainDialog.addPanel(this.buttonPanel);
	}
	
	/**
	 * Saves the preferences to the ImageJ settings store.
	 */
	public void savePreferences() {
		
		// A null file is stored as "", which the next constructPreferencesDialog shows as the
		// placeholder. Absolute paths are stored so that a relative entry keeps pointing at the
		// same place across runs.
		Prefs.set("immunoRatio.blankfieldImage", 
				blankfieldFile == null ? "" : blankfieldFile.getAbsolutePath());
		Prefs.set("immunoRatio.logFile", 
				logFile == null ? "" : logFile.getAbsolutePath());
		Prefs.set("immunoRatio.resultImageDirectory", 
				resultImageDirectory == null ? "" : resultImageDirectory.getAbsolutePath());
		Prefs.set("immunoRatio.sourceImageCopyDirectory", 
				sourceImageCopyDirectory == null ? "" : sourceImageCopyDirectory.getAbsolutePath());
		Prefs.set("immunoRatio.brownThresholdAdjustment", 
				String.valueOf(brownThresholdAdjustment));
		Prefs.set("immunoRatio.blueThresholdAdjustment",
				String.valueOf(blueThresholdAdjustment));
		Prefs.set("immunoRatio.scalePixelsPerUm",
				String.valueOf(scalePixelsPerUm));
		Prefs.set("immunoRatio.resultCorrectionCoefficientA", 
				String.valueOf(resultCorrectionCoefficientA));
		Prefs.set("immunoRatio.resultCorrectionCoefficientB",
				String.valueOf(resultCorrectionCoefficientB));
		Prefs.set("immunoRatio.resultCorrectionCoefficientC",
				String.valueOf(resultCorrectionCoefficientC));
		Prefs.set("immunoRatio.resultCorrectionCoefficientD",
				String.valueOf(resultCorrectionCoefficientD));	
		Prefs.set("immunoRatio.askSampleIdentifier", 
				askSampleIdentifier_ ? "true" : "false");
		
		// Write changes to disk
		Prefs.savePreferences();
		
	}
	
	/**
	 * Parses the values in the main window's GUI components into the fields.
	 */
	private void getGUIComponentContent() {
		// Parse the button panel's text fields
		if(
			this.buttonPanel.getBlankfieldImage().getText().isEmpty() == false && 
			this.buttonPanel.getBlankfieldImage().getText().charAt(0) != '<'
		) { 
			// The text is used verbatim, so a relative path resolves against the current working
			// directory.
			this.blankfieldFile = new File( this.buttonPanel.getBlankfieldImage().getText() ); 
		}
		else 
			this.blankfieldFile = null;
		
		if(
			this.buttonPanel.getLogFile().getText().isEmpty() == false && 
			this.buttonPanel.getLogFile().getText().charAt(0) != '<'
		)
			this.logFile = new File( this.buttonPanel.getLogFile().getText() );
		else
			this.logFile = null;
		
		if(
			this.buttonPanel.getResultImageDirectory().getText().isEmpty() == false && 
			this.buttonPanel.getResultImageDirectory().getText().charAt(0) != '<'
		)
			this.resultImageDirectory = new File( this.buttonPanel.getResultImageDirectory().getText() );
		else
			this.resultImageDirectory = null;
		
		if(
			this.buttonPanel.getSourceImageCopyDirectory().getText().isEmpty() == false && 
			this.buttonPanel.getSourceImageCopyDirectory().getText().charAt(0) != '<'
		)
			this.sourceImageCopyDirectory = new File( this.buttonPanel.getSourceImageCopyDirectory().getText() );
		else
			this.sourceImageCopyDirectory = null;
		
		// The thresholds are read from the text fields, not from the sliders. Non-numeric text
		// throws NumberFormatException, which leaves showPreferencesDialog before savePreferences
		// runs, so the bad input is never persisted.
		this.brownThresholdAdjustment = Integer.valueOf( this.buttonPanel.getBrownThresholdAdjustment().getText() );
		this.blueThresholdAdjustment  = Integer.valueOf( this.buttonPanel.getBlueThresholdAdjustment().getText() );
		// The scale accepts any float text, including exponent form. Nothing here rejects zero or
		// negative values.
		this.scalePixelsPerUm         = Float.valueOf( this.buttonPanel.getScalePixelsPerUm().getText() );
		
		// Result correction coefficients
		this.resultCorrectionCoefficientA = Float.valueOf( this.buttonPanel.getResultCorrectionCoefficientA().getText() );
		this.resultCorrectionCoefficientB = Float.valueOf( this.buttonPanel.getResultCorrectionCoefficientB().getText() );
		this.resultCorrectionCoefficientC = Float.valueOf( this.buttonPanel.getResultCorrectionCoefficientC().getText() );
		this.resultCorrectionCoefficientD = Float.valueOf( this.buttonPanel.getResultCorrectionCoefficientD().getText() );
		
		// The checkbox state is copied directly, and savePreferences writes it back as "true" or
		// "false".
		this.askSampleIdentifier_ = this.buttonPanel.getAskSampleIdentifier().getState(); 
		
	}
	
	/**
	 * Requests the list of image files containing image files to process.
	 * @return a list of image files
	 */
	public Vector<File> getSourceImages() {
		// The live list is returned, so callers that modify it change this object's state.
		return sourceImages;
	}

	/**
	 * Sets the list of image files to process. Multiple file names are separated
	 * by a comma without a whitespace.
	 * @param sourceImagesCommaSeparated a comma-separated list of image filenames
	 */
	public void setSourceImages(String sourceImagesCommaSeparated) {
		// For an empty argument, split returns one empty string. It yields a File that does not
		// exist, so nothing is added.
		String[] images = sourceImagesCommaSeparated.split(",");
		if(images == null || images.length <= 0) return;
		// Files are appended to the existing list, so repeated calls accumulate and duplicates are
		// kept. Names that do not exist are skipped silently. Spaces around commas become part of
		// the file name.
		for(int i = 0; i < images.length; i++) {
			File file = new File(images[i]);
			if(file.exists())
				this.sourceImages.add(file);
		}
	}

	/**
	 * @return the blankfieldFile
	 */
	public File getBlankfieldFile() {
		return blankfieldFile;
	}
	
	/**
	 * @return the logFile
	 */
	public File getLogFile() {
		return logFile;
	}

	/**
	 * @return the resultImageDirectory
	 */
	public File getResultImageDirectory() {
		return this.resultImageDirectory;
	}

	/**
	 * @return the blueThresholdAdjustment
	 */
	public int getBlueThresholdAdjustment() {
		return blueThresholdAdjustment;
	}

	/**
	 * @return the brownThresholdAdjustment
	 */
	public int getBrownThresholdAdjustment() {
		return brownThresholdAdjustment;
	}
	
	/**
	 * @return true if user has specified to be asked for the sample identifier on every ROI
	 */
	public boolean askSampleIdentifier() {
		return askSampleIdentifier_;
	}
	
	/**
	 * Sets blankfieldFile. Use absolute paths.
	 * @param blankfieldFile the blankfieldFile to set
	 */
	public void setBlankfieldFile(File blankfieldFile) {
		this.blankfieldFile = blankfieldFile;
	}

	/**
	 * @param logFile the logFile to set
	 */
	public void setLogFile(File logFile) {
		this.logFile = logFile;
	}

	/**
	 * @param resultImageDirectory the resultImageDirectory to set
	 */
	public void setResultImageDirectory(File resultImageDirectory) {
		this.resultImageDirectory = resultImageDirectory;
	}

	/**
	 * @param blueThresholdAdjustment the blueThresholdAdjustment to set
	 */
	public void setBlueThresholdAdjustment(int blueThresholdAdjustment) {
		this.blueThresholdAdjustment = blueThresholdAdjustment;
	}

	/**
	 * @param brownThresholdAdjustment the brownThresholdAdjustment to set
	 */
	public void setBrownThresholdAdjustment(int brownThresholdAdjustment) {
		this.brownThresholdAdjustment = brownThresholdAdjustment;
	}
	
	/**
	 * @param askSampleIdentifier whether user should be asked for sample identifier on every ROI
	 */
	public void setAskSampleIdentifier(boolean askSampleIdentifier) {
		this.askSampleIdentifier_ = askSampleIdentifier;
	}

	/**
	 * @return the image resolution in pixels/µm
	 */
	public float getScalePixelsPerUm() {
		return scalePixelsPerUm;
	}

	/**
	 * @param pixelsPerUm the scalePixelsPerUm to set
	 */
	public void setScalePixelsPerUm(float pixelsPerUm) {
		this.scalePixelsPerUm = pixelsPerUm;
	}

	/**
	 * @return the sampleIdentifier
	 */
	public String getSampleIdentifier() {
		return sampleIdentifier;
	}

	/**
	 * @param sampleIdentifier the sampleIdentifier to set
	 */
	public void setSampleIdentifier(String sampleIdentifier) {
		this.sampleIdentifier = sampleIdentifier;
	}

	/**
	 * @return the sourceImageCopyDirectory
	 */
	public File getSourceImageCopyDirectory() {
		return sourceImageCopyDirectory;
	}

	/**
	 * @param sourceImageCopyDirectory the sourceImageCopyDirectory to set
	 */
	public void setSourceImageCopyDirectory(File sourceImageCopyDirectory) {
		this.sourceImageCopyDirectory = sourceImageCopyDirectory;
	}

	/**
	 * @return the resultCorrectionCoefficientA
	 */
	public float getResultCorrectionCoefficientA() {
		return resultCorrectionCoefficientA;
	}

	/**
	 * @param resultCorrectionCoefficientA the resultCorrectionCoefficientA to set
	 */
	public void setResultCorrectionCoefficientA(float resultCorrectionCoefficientA) {
		this.resultCorrectionCoefficientA = resultCorrectionCoefficientA;
	}

	/**
	 * @return the resultCorrectionCoefficientB
	 */
	public float getResultCorrectionCoefficientB() {
		return resultCorrectionCoefficientB;
	}

	/**
	 * @param resultCorrectionCoefficientB the resultCorrectionCoefficientB to set
	 */
	public void setResultCorrectionCoefficientB(float resultCorrectionCoefficientB) {
		this.resultCorrectionCoefficientB = resultCorrectionCoefficientB;
	}

	/**
	 * @return the resultCorrectionCoefficientC
	 */
	public float getResultCorrectionCoefficientC() {
		return resultCorrectionCoefficientC;
	}

	/**
	 * @param resultCorrectionCoefficientC the resultCorrectionCoefficientC to set
	 */
	public void setResultCorrectionCoefficientC(float resultCorrectionCoefficientC) {
		this.resultCorrectionCoefficientC = resultCorrectionCoefficientC;
	}

	/**
	 * @return the resultCorrectionCoefficientD
	 */
	public float getResultCorrectionCoefficientD() {
		return resultCorrectionCoefficientD;
	}

	/**
	 * @param resultCorrectionCoefficientD the resultCorrectionCoefficientD to set
	 */
	public void setResultCorrectionCoefficientD(float resultCorrectionCoefficientD) {
		this.resultCorrectionCoefficientD = resultCorrectionCoefficientD;
	}

	public PolygonRoi getRoiPolygon() {
		return roiPolygon;
	}

	public void setRoiPolygon(PolygonRoi roiPolygon) {
		this.roiPolygon = roiPolygon;
	}
}
