package fi.torvilio.imt.immunoratio;

import ij.ImagePlus;

/**
 * Holds the results from one immunohistochemical staining analysis.
 */
public class AnalysisResult
{
	/**
	 * Plain text as supplied by the caller; nothing here parses, formats or compares it.
	 */
	private String timestamp;	// The time when the analysis was performed.
	private String name;		// The name of the analysis image.
	/**
	 * Percentage points, so 42.5 means 42.5 %, not the fraction 0.425.
	 */
	private float ratioPercentage; // The results of the analysis in percentage points.
	/**
	 * Held by reference; this class never copies or closes the image.
	 */
	private ImagePlus sourceImage; // The image that was used in the analysis.
	private ImagePlus overlayImage; // The image that shows the differences of the results, ie. how the analysis was performed.

	/**
	 * Constructs the results from one immunohistochemical staining analysis. 
	 * @param timestamp The time when the analysis was performed.
	 * @param name The name of the analysis image.
	 * @param ratioPercentage The results of the analysis in percentage points.
	 * @param sourceImage The image that was used in the analysis.
	 * @param overlayImage The image that shows the differences of the results, ie. how the analysis was performed.
	 */
	public AnalysisResult(String timestamp, String name, float ratioPercentage, ImagePlus sourceImage, ImagePlus overlayImage)
	{
		// No argument is validated. Nulls and any float, including NaN, are stored as given.
		this.timestamp = timestamp;
		this.name = name;
		this.ratioPercentage = ratioPercentage;
		this.sourceImage = sourceImage;
		this.overlayImage = overlayImage;
	}

	
	/**
	 * Gets the time when the analysis was performed.
	 * @return The time when the analysis was performed.
	 */
	public String getTimestamp()
	{
		return timestamp;
	}
	
	
	/**
	 * Set the time when the analysis was performed.
	 * @param timestamp The time when the analysis was performed.
	 */
	public void setTimestamp(String timestamp)
	{
		this.timestamp = timestamp;
	}
	
	
	/**
	 * Gets the name of the analysis image.
	 * @return The name of the analysis image.
	 */
	public String getName()
	{
		return name;
	}
	
	
	/**
	 * Sets the name of the analysis image.
	 * @param name The name of the analysis image.
	 */
	public void setName(String name)
	{
		this.name = name;
	}
	
	
	/**
	 * Gets the results of the analysis in percentage points.
	 * @return The results of the analysis in percentage points. 
	 */
	public float getRatioPercentage()
	{
		return ratioPercentage;
	}
	
	
	/**
	 * Sets the results of the analysis in percentage points.
	 * @param ratioPercentage The results of the analysis in percentage points.
	 */
	public void setRatioPercentage(float ratioPercentage)
	{
		this.ratioPercentage = ratioPercentage;
	}
	
	
	/**
	 * Gets the image that was used in the analysis.
	 * @return The image that was used in the analysis.
	 */
	public ImagePlus getSourceImage()
	{
		// Returns the stored instance itself, so changes made through it affect this result too.
		return sourceImage;
	}
	
	
	/**
	 * Sets the image that was used in the analysis.
	 * @param sourceImage The image that was used in the analysis.
	 */
	public void setSourceImage(ImagePlus sourceImage)
	{
		this.sourceImage = sourceImage;
	}
	
	
	/**
	 * Gets the image that shows the differences of the results, ie. how the analysis was performed.
	 * @return The image that shows the differences of the results, ie. how the analysis was performed.
	 */
	public ImagePlus getOverlayImage()
	{
		// The same shared instance as stored; nothing is copied on return.
		return overlayImage;
	}
	
	
	/**
	 * Sets the image that shows the differences of the results, ie. how the analysis was performed.
	 * @param overlayImage The image that shows the differences of the results, ie. how the analysis was performed.
	 */
	public void setOverlayImage(ImagePlus overlayImage)
	{
		// Replaces the reference only; the previous image is neither closed nor copied.
		this.overlayImage = overlayImage;
	}
}
