/*
 * Tests the plug-in end to end inside ImageJ. Each test sets preferences, builds a synthetic image
 * of discs, runs the plug-in on a macro thread, and then checks the logged rows, the montage
 * window, the log file or the saved images. resetImageJ clears the windows, the Log and the stored
 * preferences before every test, so no test sees another's settings or output. Results are read
 * back through rows(), which relies on each result row ending with the version column.
 */
package fi.torvilio.imt.immunoratio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.Macro;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.Roi;
import ij.process.ColorProcessor;

import java.awt.Color;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the plug-in as ImageJ does, with macro options on its thread so that no dialog waits,
 * on images of white background with DAB (137,68,43) and hematoxylin (57,50,132) discs.
 */
public class ImmunoRatioTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startImageJ()
	{
		// Starts ImageJ once for the whole class without showing its main window.
		new ImageJ(ImageJ.NO_SHOW);
	}

	@Before
	public void resetImageJ()
	{
		WindowManager.closeAllWindows();
		IJ.log("\\Clear");
		// Empty strings overwrite any preference left by an earlier test or by the local ImageJ
		// set-up.
		for(String key : new String[] { "blankfieldImage", "logFile", "resultImageDirectory", "sourceImageCopyDirectory",
				"brownThresholdAdjustment", "blueThresholdAdjustment", "askSampleIdentifier" })
			Prefs.set("immunoRatio." + key, "");
	}

	/**
	 * Three DAB discs and one hematoxylin disc of one size on white, each in a rim of a fifth of its stain:
	 * ImageJ's default threshold needs more than one stained level to set one between them.
	 */
	private static ImagePlus sample(String title)
	{
		ColorProcessor processor = new ColorProcessor(170, 50);
		processor.setColor(Color.WHITE);
		processor.fill();
		for(int i = 0; i < 4; i++) {
			// Each rim is a lighter shade of its core. Disc i's rim spans x from 10 + 40i to 40 +
			// 40i, so the fourth rim ends at x 160, inside the 170-pixel width.
			processor.setColor(i < 3 ? new Color(225, 196, 178) : new Color(189, 184, 223));
			processor.fillOval(10 + 40 * i, 10, 30, 30);
			processor.setColor(i < 3 ? new Color(137, 68, 43) : new Color(57, 50, 132));
			processor.fillOval(15 + 40 * i, 15, 20, 20);
		}
		return new ImagePlus(title, processor);
	}

	/** Runs Plugins › ImmunoRatio on a macro thread, the image (if any) being the active one. */
	private static void run(final ImagePlus image, final String arg, final String options) throws InterruptedException
	{
		// The thread name begins with Run$_, which ImageJ checks before Macro.getOptions hands the
		// options to dialogs on that thread. The options then answer the dialogs instead of
		// showing them.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				Macro.setOptions(options);
				IJ.runPlugIn(image, "ImmunoRatio_", arg);
			}
		}, "Run$_ImmunoRatioTest");
		thread.start();
		// A thread still alive after a minute means a dialog is waiting for input.
		thread.join(60000);
		assertFalse("the run waits", thread.isAlive());
	}

	/** @return the result rows of the Log window, each split into its columns */
	private static List<String[]> rows()
	{
		List<String[]> rows = new ArrayList<String[]>();
		for(String line : IJ.getLog().split("\n"))
			if(line.endsWith("\t" + Constants.VERSION_NUMBER))
				rows.add(line.split("\t"));
		return rows;
	}

	private static File save(ImagePlus image, File file)
	{
		IJ.saveAsTiff(image, file.getPath());
		return file;
	}

	@Test
	public void analysesTheActiveImage() throws Exception
	{
		run(sample("discs.tif"), "", "ok");
		List<String[]> rows = rows();
		assertEquals(1, rows.size());
		String[] row = rows.get(0);
		assertTrue(row[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("discs.tif", row[1]);
		assertEquals("", row[2]);
		// Areas in µm² at the default 4 pixels/µm: three of the four equal discs are DAB-stained.
		assertEquals(Double.parseDouble(row[4]) * 0.75, Double.parseDouble(row[3]), 0.01);
		assertEquals("75.00", row[5]);
		assertEquals("62.27", row[6]);
		ImagePlus montage = WindowManager.getImage("ImmunoRatio results");
		assertNotNull(montage);
		// DAB-stained pixels red, hematoxylin-stained ones blue, the rest as they were.
		assertEquals(0xff0000, montage.getProcessor().get(25, 25) & 0xffffff);
		assertEquals(0x0000ff, montage.getProcessor().get(145, 25) & 0xffffff);
		assertEquals(0xffffff, montage.getProcessor().get(5, 5) & 0xffffff);
	}

	@Test
	public void analysesOnlyTheSelection() throws Exception
	{
		ImagePlus image = sample("discs.tif");
		// The rectangle ends at x 125, after the third DAB rim ends at 120 and before the
		// hematoxylin rim starts at 130, so only DAB is analysed.
		image.setRoi(new Roi(0, 0, 125, 50));
		run(image, "", "ok");
		assertEquals("100.00", rows().get(0)[5]);
	}

	@Test
	public void analysesTheListedFilesAndSkipsMissingNames() throws Exception
	{
		String a = save(sample("a"), folder.newFile("a.tif")).getPath();
		String b = save(sample("b"), folder.newFile("b.tif")).getPath();
		// The missing middle file is skipped, so the test expects two rows and a montage of two
		// 170 × 50 panels side by side.
		run(null, a + "," + new File(folder.getRoot(), "missing.tif").getPath() + "," + b, "ok");
		List<String[]> rows = rows();
		assertEquals(2, rows.size());
		assertEquals("a.tif", rows.get(0)[1]);
		assertEquals("b.tif", rows.get(1)[1]);
		ImagePlus montage = WindowManager.getImage("ImmunoRatio results");
		assertEquals(2 * 170, montage.getWidth());
		assertEquals(50, montage.getHeight());

		IJ.log("\\Clear");
		// Sends IJ.error messages to the Log instead of a dialog, so the assertion can find them
		// there.
		IJ.redirectErrorMessages();
		run(null, new File(folder.getRoot(), "missing.tif").getPath(), "ok");
		assertTrue(IJ.getLog().contains("None of the listed image files exists."));
		assertTrue(rows().isEmpty());
	}

	@Test
	public void thresholdAdjustmentsMoveTheLevels() throws Exception
	{
		// Raising the DAB level by 100 leaves no pixel above it, while hematoxylin pixels still
		// count, so the ratio is 0.
		Prefs.set("immunoRatio.brownThresholdAdjustment", "100");
		run(sample("discs.tif"), "", "ok");
		assertEquals("0.00", rows().get(0)[5]);
	}

	@Test
	public void asksForTheSampleIdentifier() throws Exception
	{
		Prefs.set("immunoRatio.askSampleIdentifier", "true");
		// The macro key sample answers the identifier prompt, whose first word is Sample.
		run(sample("discs.tif"), "", "sample=S-42");
		assertEquals("S-42", rows().get(0)[2]);
	}

	@Test
	public void stopsWhenTheResultImageDirectoryCannotBeCreated() throws Exception
	{
		// The parent folder missing does not exist. The run is expected to stop before analysing,
		// leaving no row and no montage.
		Prefs.set("immunoRatio.resultImageDirectory", new File(folder.getRoot(), "missing/results").getPath());
		IJ.redirectErrorMessages();
		run(sample("discs.tif"), "", "ok");
		assertTrue(IJ.getLog().contains("Cannot create result image directory."));
		assertTrue(rows().isEmpty());
		assertEquals(null, WindowManager.getImage("ImmunoRatio results"));
	}

	@Test
	public void blankfieldIsTheIncidentLight() throws Exception
	{
		// With the image itself as blankfield, every pixel equals its incident light, so all
		// densities are 0, no pixel is stained and the ratio is 0/0.
		Prefs.set("immunoRatio.blankfieldImage", save(sample("blank"), folder.newFile("blank.tif")).getPath());
		run(sample("discs.tif"), "", "ok");
		assertEquals("NaN", rows().get(0)[5]);
	}

	@Test
	public void appendsRowsUnderOneHeaderToTheLogFile() throws Exception
	{
		File logFile = new File(folder.getRoot(), "results.txt");
		Prefs.set("immunoRatio.logFile", logFile.getPath());
		run(sample("discs.tif"), "", "ok");
		run(sample("discs.tif"), "", "ok");
		List<String> lines = Files.readAllLines(logFile.toPath(), StandardCharsets.UTF_8);
		// Two runs produce one header and two rows.
		assertEquals(3, lines.size());
		assertTrue(lines.get(0).startsWith("Timestamp\tImage\t"));
		// The last line of the file must match the second result row in the Log window.
		assertEquals(IJ.getLog().split("\n")[1], lines.get(2));
	}

	@Test
	public void savesTheResultImageAndTheSourceImageCopy() throws Exception
	{
		// results is not created beforehand, unlike copies, so the test expects the run to create
		// it.
		File results = new File(folder.getRoot(), "results"), copies = folder.newFolder("copies");
		Prefs.set("immunoRatio.resultImageDirectory", results.getPath());
		Prefs.set("immunoRatio.sourceImageCopyDirectory", copies.getPath());
		// The .png title gives the base name discs for both saved files.
		run(sample("discs.png"), "", "ok");
		ImagePlus overlay = IJ.openImage(new File(results, "discs_result.png").getPath());
		ImagePlus copy = IJ.openImage(new File(copies, "discs.tif").getPath());
		assertEquals(170, overlay.getWidth());
		assertEquals(50, overlay.getHeight());
		assertEquals(170, copy.getWidth());
		assertEquals(50, copy.getHeight());
		assertEquals(0xff0000, overlay.getProcessor().get(25, 25) & 0xffffff);
	}
}
