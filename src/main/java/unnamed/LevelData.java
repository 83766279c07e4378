/*
 * Holds static asset path lists and eleven layouts, each a list of integer triads, collected in
 * order in layouts. The class has no methods, and everything is read through its public arrays.
 */
package unnamed;

/**
 * Every triad holds 4, 5 or 7, then a multiple of ten from 0 to 70, then 0 or 1. These match the
 * variants Actor.adjustSpeed slows, phases within Actor's 0 to 80 range and its two direction
 * values. Lengths range from five triads in the eleventh layout to eighteen in the tenth.
 */
public final class LevelData {

	// Assets paths
	public static final String[]   animPaths   = { "/rocksExplocion.anu", "/level",
			"/caveman.anu"                    };
	/**
	 * Both path arrays hold three entries, with "/level" at index 1 in each.
	 */
	public static final String[]   imagePaths  = { "/rocksExplocion.png", "/level",
			"/caveman.png"                    };

	/**
	 * The number of sprite sheets, one per entry of imagePaths; it sizes Sprite's pool.
	 */
	public static final int        sheetCount  = imagePaths.length;

	// each layout is a list of integer triads
	//first layout 
	private static final int[][]   firstLayout = { { 4, 20, 0 }, { 7, 30, 1 }, { 5, 50, 0 }, { 7, 60,
			1 },
			{ 5, 60, 1 }, { 5, 0, 0 }               };

	//second layout
	private static final int[][]   secondLayout = { { 5, 0, 0 }, { 4, 30, 1 }, { 7, 50, 1 }, { 5, 60,
			0 }, { 4, 60, 1 }, { 4, 60, 0 }         };

	//third layout
	private static final int[][]   thirdLayout = { { 7, 50, 0 }, { 4, 30, 1 }, { 5, 10, 1 }, {
			5, 20, 1 }, { 7, 50, 0 }, { 4, 50, 0 }, { 4, 40, 0 } };

	//fourth layout 
	private static final int[][]   fourthLayout = { { 7, 0, 0 }, { 4, 40, 1 }, { 7, 30, 1 }, { 5,
			60, 0 }, { 5, 10, 0 }, { 5, 70, 1 }, { 7, 40, 1 }, { 4, 40, 0 } };

	//fifth layout 
	private static final int[][]   fifthLayout = { { 4, 0, 0 }, { 7, 40, 1 }, { 7, 30, 1 }, { 5,
			70, 0 },
			{ 4, 40, 1 }, { 7, 40, 1 }, { 4, 40, 0 } };

	//sixth layout 
	private static final int[][]   sixthLayout = { { 7, 0, 0 }, { 5, 30, 0 }, { 4, 20, 0 }, { 7,
			10, 1 },
			{ 7, 70, 0 }, { 7, 10, 1 }, { 5, 10, 0 }, { 4, 0, 0 }, { 5, 10, 1 }, { 7, 40, 0 } };

	//seventh layout
	private static final int[][]   seventhLayout = { { 4, 20, 0 }, { 7, 30, 1 }, { 5, 50, 0 }, { 7,
			60, 1 },
			{ 5, 60, 1 }, { 4, 0, 0 }, { 5, 50, 0 }, { 7, 60, 1 } };

	//eighth layout
	private static final int[][]   eighthLayout = { { 4, 20, 0 }, { 7, 30, 1 }, { 5, 50, 0 }, { 7,
			60, 1 },
			{ 4, 70, 1 }, { 5, 0, 0 }, { 5, 70, 1 }, { 5, 0, 0 }, { 5, 70, 1 }, { 4, 60, 1 } };

	//ninth layout
	private static final int[][]   ninthLayout = { { 4, 20, 0 }, { 7, 30, 1 }, { 5, 50, 0 }, { 7,
			60, 1 },
			{ 4, 70, 1 }, { 5, 0, 0 }, { 5, 70, 1 }, { 4, 60, 1 }, { 5, 70, 1 }, { 7, 0, 0 } };

	//tenth layout
	private static final int[][]   tenthLayout = { { 5, 50, 0 }, { 7, 60, 1 }, { 4, 70, 1 }, { 5,
			70, 1 },
			{ 4, 60, 1 }, { 5, 70, 1 }, { 7, 0, 0 }, { 4, 20, 0 }, { 7, 30, 1 }, { 5, 0, 0 }, { 4,
					20, 0 },
			{ 7, 30, 1 }, { 5, 50, 0 }, { 7, 60, 1 }, { 4, 70, 1 }, { 5, 50, 0 }, { 7, 60, 1 },
			{ 4, 70, 1 } };

	//eleventh layout
	private static final int[][]   eleventhLayout = { { 5, 0, 0 }, { 7, 0, 1 }, { 4, 0, 1 }, { 5,
			0, 1 },
			{ 5, 0, 1 } };

	//list of all layouts
	public static final int[][][]  layouts = { firstLayout, secondLayout, thirdLayout,
			fourthLayout, fifthLayout, sixthLayout, seventhLayout, eighthLayout, ninthLayout,
			tenthLayout, eleventhLayout     };

}
