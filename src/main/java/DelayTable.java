/**
 * Table of delay lengths.
 */
interface DelayTable {
	/**
	 * Thirty-five entries, indexed 0 to 34; any other index throws ArrayIndexOutOfBoundsException.
	 */
	int[] delays =
	 { 875, 1200, 1400, 1800, 2000, 325, 350, 3000, 3200, 222, 3400, 3500, 222, 2000, 2000, 3200, 222, 222, 3200, 3400, 3500, 3500, 3500, 3500, 3600, 3600, 3600, 222, 4000, 4000, 4000, 4000, 4000, 4000, 4000, };
}
