/*
 * Magnetic-card read result: the card number and tracks 1 to 3 as text, plus BaseStateBean's
 * result, code and message. All four fields start null and are set one at a time through setters.
 */
package com.mibelor.bean;

/**
 * 磁条卡: card number and the three tracks.
 */
public class MagCardInfo extends BaseStateBean {
	private String id;
	private String track1;
	private String track2;
	private String track3;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTrack1() {
		return track1;
	}

	public void setTrack1(String track1) {
		this.track1 = track1;
	}

	public String getTrack2() {
		return track2;
	}

	public void setTrack2(String track2) {
		this.track2 = track2;
	}

	public String getTrack3() {
		return track3;
	}

	public void setTrack3(String track3) {
		this.track3 = track3;
	}
}
