package com.bravonor.frontpage.tablet;

// pending: Front page, its widget and the launcher shell
final class FrontArtClient {
	static final String[] IDS = {};

	static final class Snapshot {
		String version;
		byte[][] images;
	}
}
