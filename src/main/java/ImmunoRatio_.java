import fi.torvilio.imt.immunoratio.ImmunoRatio;

import ij.plugin.PlugIn;

// Implements the ImageJ PlugIn.
public class ImmunoRatio_ implements PlugIn
{
	private ImmunoRatio immunoRatio = null;
	
	public ImmunoRatio_()
	{
		this.immunoRatio = new ImmunoRatio();			
	}


	/**
	 * Runs the ImmunoRatio plugin with the given argument.
	 */
	public void run(String arg)
	{
		// Hands the ImageJ argument through unchanged; ImmunoRatio does all the work.
		this.immunoRatio.run(arg);	
	}
}
