/*
 * Runs the stain analysis as an ImageJ plug-in. run reads the settings and the optional
 * blankfield, then passes each image to analyse. analyse unmixes each pixel's optical density into
 * DAB and hematoxylin amounts, thresholds both inside the selection, counts the stained pixels,
 * writes one result row and saves any images the settings ask for. The unmixing rows are fixed
 * once, when the class is loaded. The preferences and blankfield fields are set at the start of
 * run and read by analyse and writeRow, so those two may only be called after run has set them.
 * showMontage then gathers all overlays into one window.
 */
package fi.torvilio.imt.immunoratio;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.io.FileSaver;
import ij.plugin.MontageMaker;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Analyses immunohistochemically stained images: finds the DAB-stained (brown) and the
 * hematoxylin-stained (blue) nuclear area, and logs the corrected share of DAB-stained area.
 */
public class ImmunoRatio
{
	/**
	 * Ruifrok and Johnston's optical density vectors (R, G, B) of hematoxylin and DAB.
	 */
	private static final double[] HEMATOXYLIN_VECTOR = normalise(new double[] { 0.650, 0.704, 0.286 });
	private static final double[] DAB_VECTOR = normalise(new double[] { 0.268, 0.570, 0.776 });
	/**
	 * The residual is the unit vector perpendicular to both stains, so the three vectors are
	 * independent and the matrix they form can be inverted.
	 */
	private static final double[] RESIDUAL_VECTOR = normalise(cross(HEMATOXYLIN_VECTOR, DAB_VECTOR));
	
	/**
	 * Rows of the inverse of the matrix whose columns are the three vectors: each turns the optical
	 * densities of a pixel into the amount of one stain.
	 */
	private static final double[] HEMATOXYLIN_AMOUNT = unmixingRow(DAB_VECTOR, RESIDUAL_VECTOR);
	/**
	 * Only the two stain rows are kept. Both fields use the vectors declared above, which static
	 * initialisation has already set because it runs in declaration order.
	 */
	private static final double[] DAB_AMOUNT = unmixingRow(RESIDUAL_VECTOR, HEMATOXYLIN_VECTOR);
	
	/**
	 * Columns of the result rows, as written at the top of a new log file.
	 */
	private static final String LOG_FILE_HEADER = "Timestamp\tImage\tSample identifier\tDAB-stained area (µm²)\t"
		+ "Stained nuclear area (µm²)\tRatio (%)\tCorrected ratio (%)\tVersion";
	
	/**
	 * Settings of the current run.
	 */
	private ImmunoRatioPreferences preferences = null;
	
	/**
	 * The blankfield image of the current run, or null when the incident light is 255.
	 */
	private ColorProcessor blankfield = null;

	
	/**
	 * Constructs the analyser; the settings are asked for on each run.
	 */
	public ImmunoRatio()
	{
	}
	
	
	/**
	 * Asks for the settings, analyses the images and shows the results.
	 * @param arg A comma-separated list of image files to analyse, or empty for the active image.
	 */
	public void run(String arg)
	{
		// The object is rebuilt on every run, and its dialog must be constructed before it is
		// shown. A cancelled dialog or a failed file check ends the run before anything is
		// analysed.
		this.preferences = new ImmunoRatioPreferences();
		this.preferences.constructPreferencesDialog();
		if(!this.preferences.showPreferencesDialog() || !this.preferences.checkFileDependencies())
			return;
		
		// Cleared first so that a blankfield from an earlier run is not reused when none is set
		// now.
		this.blankfield = null;
		if(this.preferences.getBlankfieldFile() != null) {
			ImagePlus blankfieldImage = IJ.openImage(this.preferences.getBlankfieldFile().getPath());
			if(blankfieldImage == null)
				{ IJ.error("Cannot open blankfield image file."); return; }
			// Converted to RGB so that getPixel fills all three channels of incident, whatever
			// type the blankfield file has.
			this.blankfield = (ColorProcessor) blankfieldImage.getProcessor().convertToRGB();
		}
		
		Vector<AnalysisResult> results = new Vector<AnalysisResult>();
		// A non-empty argument replaces the active image with the listed files. Files that cannot
		// be opened are skipped without a result, while a list in which no file exists ends the
		// run.
		if(arg != null && !arg.isEmpty()) {
			this.preferences.setSourceImages(arg);
			if(this.preferences.getSourceImages().isEmpty())
				{ IJ.error("None of the listed image files exists."); return; }
			for(File file : this.preferences.getSourceImages()) {
				ImagePlus image = IJ.openImage(file.getPath());
				if(image != null)
					results.add(this.analyse(image));
			}
		}
		else
			results.add(this.analyse(IJ.getImage()));
		
		// results is empty only when every listed file failed to open, and then no montage is
		// made.
		if(!results.isEmpty())
			this.showMontage(results);
	}
	
	
	/**
	 * Analyses one image, writes its result row and saves the images that the settings ask for.
	 * @param image The image to analyse; its area selection, if any, limits the analysed pixels.
	 * @return The result of the analysis.
	 */
	private AnalysisResult analyse(ImagePlus image)
	{
		String title = image.getTitle();
		Roi roi = image.getRoi();
		// Any area selection, rectangles included, is kept as a polygon that the thresholds and
		// the mask below can use. Line and point selections count as no selection.
		this.preferences.setRoiPolygon(roi != null && roi.isArea() ? new PolygonRoi(roi.getFloatPolygon(), Roi.POLYGON) : null);
		if(this.preferences.askSampleIdentifier())
			this.preferences.setSampleIdentifier(
				IJ.getString("Sample identifier of " + title, this.preferences.getSampleIdentifier()));
		
		// Stain amounts by colour deconvolution of each pixel's optical density.
		ImageProcessor source = image.getProcessor().convertToRGB();
		int width = source.getWidth(), height = source.getHeight();
		ByteProcessor dab = new ByteProcessor(width, height);
		ByteProcessor hematoxylin = new ByteProcessor(width, height);
		// incident stays at 255 in each channel when there is no blankfield; otherwise it is
		// overwritten for every pixel.
		int[] rgb = new int[3], incident = { 255, 255, 255 };
		double[] density = new double[3];
		for(int y = 0; y < height; y++)
			for(int x = 0; x < width; x++) {
				source.getPixel(x, y, rgb);
				if(this.blankfield != null)
					this.blankfield.getPixel(x, y, incident);
				for(int c = 0; c < 3; c++)
					density[c] = Math.max(0, -Math.log10((rgb[c] + 1.0) / (incident[c] + 1.0)));
				dab.set(x, y, stainValue(density, DAB_AMOUNT));
				hematoxylin.set(x, y, stainValue(density, HEMATOXYLIN_AMOUNT));
			}
		
		// Levels from ImageJ's default automatic threshold over the analysed pixels, plus the adjustments.
		PolygonRoi polygon = this.preferences.getRoiPolygon();
		// Giving the stain images the selection limits their histograms, and so the automatic
		// levels, to the analysed pixels. A positive adjustment raises a level, so fewer pixels
		// count as stained.
		dab.setRoi(polygon);
		int dabLevel = dab.getAutoThreshold() + this.preferences.getBrownThresholdAdjustment();
		hematoxylin.setRoi(polygon);
		int hematoxylinLevel = hematoxylin.getAutoThreshold() + this.preferences.getBlueThresholdAdjustment();
		ByteProcessor analysed = new ByteProcessor(width, height);
		// analysed is a mask that holds 255 inside the selection and 0 outside it; with no
		// selection the fill marks the whole image.
		analysed.setValue(255);
		analysed.fill(polygon);
		
		ImageProcessor overlay = source.duplicate();
		int dabPixels = 0, hematoxylinPixels = 0;
		for(int y = 0; y < height; y++)
			for(int x = 0; x < width; x++) {
				if(analysed.get(x, y) == 0)
					continue;
				// DAB is tested first, so a pixel above both levels counts only as DAB and the two
				// counts never overlap. Pixels above neither level keep their source colour in the
				// overlay.
				if(dab.get(x, y) > dabLevel) {
					dabPixels++;
					overlay.set(x, y, 0xff0000);
				}
				else if(hematoxylin.get(x, y) > hematoxylinLevel) {
					hematoxylinPixels++;
					overlay.set(x, y, 0x0000ff);
				}
			}
		
		// If no pixel passes either level, the float division is 0/0 and gives NaN, which flows
		// into the corrected ratio and the row. For example, three DAB discs and one hematoxylin
		// disc of equal size give 75.
		float ratio = 100.0f * dabPixels / (dabPixels + hematoxylinPixels);
		float correctedRatio = this.preferences.getResultCorrectionCoefficientA() * ratio * ratio * ratio
			+ this.preferences.getResultCorrectionCoefficientB() * ratio * ratio
			+ this.preferences.getResultCorrectionCoefficientC() * ratio
			+ this.preferences.getResultCorrectionCoefficientD();
		// Squaring pixels per µm gives pixels per µm², so a pixel count divided by it is an area
		// in µm². At 4 pixels/µm, 320 pixels make 20 µm².
		double pixelArea = this.preferences.getScalePixelsPerUm() * this.preferences.getScalePixelsPerUm();
		
		if(Constants.DISPLAY_INTERMEDIATE_PROCESS_IMAGES) {
			new ImagePlus(title + " DAB", dab).show();
			new ImagePlus(title + " hematoxylin", hematoxylin).show();
		}
		
		String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		// The result carries the corrected ratio, which labels the montage, while the row logs
		// both the raw and the corrected ratio.
		AnalysisResult result = new AnalysisResult(timestamp, title, correctedRatio, image, new ImagePlus(title, overlay));
		this.writeRow(timestamp + "\t" + title + "\t" + this.preferences.getSampleIdentifier()
			+ "\t" + IJ.d2s(dabPixels / pixelArea, 2) + "\t" + IJ.d2s((dabPixels + hematoxylinPixels) / pixelArea, 2)
			+ "\t" + IJ.d2s(ratio, 2) + "\t" + IJ.d2s(correctedRatio, 2) + "\t" + Constants.VERSION_NUMBER);
		
		// Strips only the last extension and keeps a leading dot: discs.png becomes discs, while
		// .hidden stays .hidden.
		String name = title.lastIndexOf('.') > 0 ? title.substring(0, title.lastIndexOf('.')) : title;
		if(this.preferences.getResultImageDirectory() != null)
			new FileSaver(result.getOverlayImage()).saveAsPng(
				new File(this.preferences.getResultImageDirectory(), name + "_result.png").getPath());
		if(this.preferences.getSourceImageCopyDirectory() != null)
			new FileSaver(image).saveAsTiff(new File(this.preferences.getSourceImageCopyDirectory(), name + ".tif").getPath());
		return result;
	}
	
	
	/**
	 * Gives the value of a pixel in a stain image.
	 * @param density The optical densities (R, G, B) of the pixel.
	 * @param amount The row of the stain in the unmixing matrix.
	 * @return 100 times the stain amount, rounded and clamped to 0..255.
	 */
	private static int stainValue(double[] density, double[] amount)
	{
		// For example, an amount of 1.234 gives 123. Negative amounts become 0, and amounts above
		// 2.55 become 255.
		return (int) Math.max(0, Math.min(255, Math.round(100.0 * dot(density, amount))));
	}
	
	
	/**
	 * Computes a row of the unmixing matrix: the cross product of the other two vectors, taken in
	 * the order hematoxylin, DAB, residual after the stain's own, divided by the determinant.
	 * @return the row of the stain whose vector precedes the two given ones
	 */
	private static double[] unmixingRow(double[] first, double[] second)
	{
		// For a matrix whose columns are h, d and r, the rows of the inverse are d×r, r×h and h×d,
		// each divided by h·(d×r). The field initialisers pass their pairs in that cyclic order.
		double[] row = cross(first, second);
		// Recomputed on each call, but the value is the same for both rows.
		double determinant = dot(HEMATOXYLIN_VECTOR, cross(DAB_VECTOR, RESIDUAL_VECTOR));
		return new double[] { row[0] / determinant, row[1] / determinant, row[2] / determinant };
	}
	
	
	/**
	 * Writes a result row into ImageJ's Log window and, when one is set, the log file.
	 * @param row The tab-separated result row.
	 */
	private void writeRow(String row)
	{
		IJ.log(row);
		File logFile = this.preferences.getLogFile();
		if(logFile == null)
			return;
		// A file that does not exist also has length 0, so the header is written when the file is
		// new or empty and is never placed between rows.
		boolean isNew = logFile.length() == 0;
		// The file is opened in append mode and closed after each row. UTF-8 keeps the µ in the
		// header intact.
		try(Writer writer = new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF-8")) {
			writer.write((isNew ? LOG_FILE_HEADER + "\n" : "") + row + "\n");
		}
		catch(IOException e) {
			IJ.error("Cannot write to log file: " + e.getMessage());
		}
	}
	
	
	/**
	 * Shows the overlay images of the results in one montage, labelled with the image titles and corrected ratios.
	 * @param results The results of this run.
	 */
	private void showMontage(Vector<AnalysisResult> results)
	{
		// Every panel takes the largest width and height so that all slices have one size; smaller
		// overlays sit at the top left on white.
		int width = 0, height = 0;
		for(AnalysisResult result : results) {
			width = Math.max(width, result.getOverlayImage().getWidth());
			height = Math.max(height, result.getOverlayImage().getHeight());
		}
		ImageStack stack = new ImageStack(width, height);
		for(AnalysisResult result : results) {
			ColorProcessor panel = new ColorProcessor(width, height);
			panel.setColor(Color.WHITE);
			panel.fill();
			panel.insert(result.getOverlayImage().getProcessor(), 0, 0);
			stack.addSlice(result.getName() + "  " + IJ.d2s(result.getRatioPercentage(), 2) + " %", panel);
		}
		// Columns are capped at the number of results, and rows round up: with 3 columns and 7
		// results, rows = (7 + 2) / 3 = 3.
		int columns = Math.min(Constants.RESULT_MONTAGE_COLUMNS, results.size());
		int rows = (results.size() + columns - 1) / columns;
		// The montage uses scale 1, every slice from the first to the last in steps of 1, no
		// border, and the slice labels drawn as captions.
		ImagePlus montage = new MontageMaker().makeMontage2(
			new ImagePlus("ImmunoRatio", stack), columns, rows, 1.0, 1, results.size(), 1, 0, true);
		montage.setTitle("ImmunoRatio results");
		montage.show();
	}
	
	
	/**
	 * @return the vector scaled to unit length
	 */
	private static double[] normalise(double[] vector)
	{
		double length = Math.sqrt(dot(vector, vector));
		return new double[] { vector[0] / length, vector[1] / length, vector[2] / length };
	}
	
	
	/**
	 * @return the cross product a × b
	 */
	private static double[] cross(double[] a, double[] b)
	{
		return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
	}
	
	
	/**
	 * @return the dot product a · b
	 */
	private static double dot(double[] a, double[] b)
	{
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}
}
