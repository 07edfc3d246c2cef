package com.bravonor.frontpage.tablet;

/** The front widget's saved art set, as FrontArtStore reads and commits it. */
final class FrontArtClient {
	/**
	 * One image per widget slot, in slot order: FrontWidget reads slots 0 to 7 and AgentDock the
	 * portrait slots 8 and 9.
	 */
	static final String[] IDS = FrontModel.IDS;

	/** One art set: its 64-hex version and a PNG for each of IDS, in the same order. */
	static final class Snapshot {
		String version;
		byte[][] images;
	}
}
