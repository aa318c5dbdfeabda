package fi.torvilio.imt.immunoratio;

/**
 * Global constants of the ImmunoRatio plugin.
 */
public class Constants
{
	/**
	 * Compile-time constants: classes using them must be recompiled after a change.
	 */
	public static final String VERSION_NUMBER				= "1.0c";
	public static final boolean DISPLAY_INTERMEDIATE_PROCESS_IMAGES		= false;
	public static final int RESULT_MONTAGE_COLUMNS			= 3;
}
