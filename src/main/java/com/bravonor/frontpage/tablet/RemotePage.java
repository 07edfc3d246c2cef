/*
 * Builds and runs a remote-control page for a TV and a paired set-top box inside the dashboard.
 * build() assembles the whole view tree: room pills, TV power and volume cards, the voice pill, a
 * D-pad, a hidden settings sheet and a hidden Heat apps sheet. skin() and chrome() restyle that
 * tree from the active theme. Every network call runs on the single `io` thread and posts its text
 * back through dashboard.watcher. TV commands go through Ecp to the TV picked by `room`. Box keys
 * go through AtvRemote.box and must pass a stored Yes/No proof before voice may use them; the
 * box's app menu is cached in `menu` and drawn as tiles by renderMenu() and renderHeat().
 */
package com.bravonor.frontpage.tablet;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class RemotePage {
	/**
	 * KIT and BUILTIN are the two fixed voice choices stored under "voice-ai". ai() treats any
	 * other stored value as an app package and checks it against RemoteCommandActivity.allowed.
	 * KIT is also the utterance id handed to TextToSpeech.speak.
	 */
	static final String KIT = "kit", BUILTIN = "builtin";
	/**
	 * Request code for the speech recognizer that listen() starts; heard() takes that activity's
	 * result code and data.
	 */
	static final int VOICE_REQUEST = 4711;
	/**
	 * When false, build() adds no EYES section and leaves eyes null, so resume(), pause() and
	 * visibilityChanged() only update eyesResumed.
	 */
	static boolean eyesEnabled;
	/**
	 * Each row is {tag id, display name, key code as decimal text}; press() parses the third field
	 * with Integer.parseInt. The tag id is also the view tag that refreshBox() looks up and the
	 * suffix of the "proven:" and "failed:" preference keys, so renaming one id breaks both
	 * lookups and loses stored proofs.
	 */
	static final String[][] KEYS = {{"box-up","Up","19"}, {"box-left","Left","21"}, {"box-ok","OK","23"},
		{"box-right","Right","22"}, {"box-down","Down","20"},
		{"box-back","Back","4"}, {"box-home","Box Home","3"}, {"box-power","Box power","26"}};
	/** Monogram and plate colour for each known Heat app. */
	static final Map<String,Object[]> HEAT_LOOK = new HashMap<>();
	static {
		// Each value is {monogram, plate colour as ARGB int}. heatEntry casts element 0 to String
		// and element 1 to Integer, so new entries must keep that order and those types.
		HEAT_LOOK.put("com.google.heatvod", new Object[]{"HV", -7071465});
		HEAT_LOOK.put("com.google.heatvodultra", new Object[]{"HU", -6273016});
		HEAT_LOOK.put("com.google.heatlive", new Object[]{"HL", -13674878});
		HEAT_LOOK.put("com.google.heatlivebackup", new Object[]{"HB", -15439761});
		HEAT_LOOK.put("com.google.liveultra", new Object[]{"LU", -10729096});
		HEAT_LOOK.put("com.google.liveultraplus", new Object[]{"L+", -13668820});
		HEAT_LOOK.put("com.clap.netflix", new Object[]{"N", -14013910});
		HEAT_LOOK.put("com.google.sportnfl", new Object[]{"NFL", -10847702});
	}

	/**
	 * INK is the text colour and SHADOW the text shadow that label() applies everywhere. The
	 * BALL_* colours give the fixed blue gradient that raised() uses for the "brewers" theme, and
	 * BALL_BODY is also that theme's declared body colour.
	 */
	static final int DOCK = 104, GLASS = 0x8C141C2A, BALL_BODY = 0xFF152948,
			BALL_SHADOW = 0xFF102442, BALL_LIGHT = 0xFF273A5A, INK = 0xFFFFF1D8,
			SHADOW = 0xF0000000;
	/**
	 * HEAT_ROUND is the corner radius as a fraction of tile width, and HEAT_ASPECT is the
	 * width-to-height ratio used by HeatFace. For example, a 300 px wide face measures round(300 /
	 * 1.8765432) = 160 px tall and gets a corner radius of about 35.5 px.
	 */
	static final float HEAT_ROUND = 0.118421055f, HEAT_ASPECT = 1.8765432f;
	/**
	 * Column width cap in dp for the Heat sheet in Glass, 691 dp; other looks use 560 dp.
	 */
	static final int HEAT_COLUMN = 820 - 129;
	/**
	 * The built-in Heat apps as {label, package}. renderHeat always shows these first, and
	 * heatApp() uses them to drop duplicates from the box's "watch" list.
	 */
	static final String[][] HEAT = {{"HeatVod", "com.google.heatvod"},
		{"HeatVod Ultra", "com.google.heatvodultra"}, {"HeatLive", "com.google.heatlive"},
		{"HeatLive Backup", "com.google.heatlivebackup"}, {"Live Ultra", "com.google.liveultra"},
		{"Live Ultra+", "com.google.liveultraplus"}, {"Heat Netflix", "com.clap.netflix"},
		{"NFL Sport", "com.google.sportnfl"}};
	/**
	 * Fixed {body, trim} colours keyed by theme name. palette(String, Bitmap) returns a clone, so
	 * callers can't alter these shared arrays.
	 */
	static final Map<String,int[]> DECLARED = new HashMap<>();
	static {
		DECLARED.put("glass-look", new int[]{-13674878, -6500865});
		DECLARED.put("brewers", new int[]{BALL_BODY, -868018});
		DECLARED.put("packers", new int[]{-15382732, -18926});
	}
	/**
	 * APP_SLOTS maps an app package to a figure slot, and MENU_SLOTS maps a box menu id to one;
	 * figure() turns a slot into a drawable. An unlisted app gets no figure and falls back to a
	 * letter, while an unlisted menu uses "front_google".
	 */
	static final Map<String,String> APP_SLOTS = new HashMap<>(), MENU_SLOTS = new HashMap<>();
	static {
		APP_SLOTS.put("com.google.heatlive", "front_ai");
		APP_SLOTS.put("com.google.heatvod", "front_markets");
		APP_SLOTS.put("com.google.heatvodultra", "front_docs");
		APP_SLOTS.put("com.google.liveultra", "front_bank");
		APP_SLOTS.put("com.google.liveultraplus", "front_media");
		APP_SLOTS.put("com.google.heatlivebackup", "front_phone");
		MENU_SLOTS.put("news", "home_chores");
		MENU_SLOTS.put("sports", "home_meals");
		MENU_SLOTS.put("tv_shows", "home_lists");
		MENU_SLOTS.put("movies", "home_finance");
		MENU_SLOTS.put("kids", "work_people");
	}
	/** Pauses between checks that the box really opened an app. */
	static int[] CONFIRM_WAITS = {1200, 2500, 4000};
	/** Keys drawn on the round pad, which show no name under their arrow. */
	static final Set<String> PAD = new HashSet<>(Arrays.asList("box-up", "box-down", "box-left", "box-right", "box-ok"));

	/**
	 * The dashboard supplies the preferences, the measured size, the pager page and watcher, which
	 * marshals work back to the UI thread.
	 */
	final FullscreenDashboard dashboard;
	final FrameLayout page;
	/**
	 * One worker thread, so network jobs run one at a time in submission order, and a slow TV or
	 * box delays every later command. It is a daemon thread, so it does not keep the JVM from
	 * exiting.
	 */
	final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "remote");
		thread.setDaemon(true);
		return thread;
	});
	ImageView backdrop;
	LinearLayout outer, colA, colB, rooms, heatList;
	/**
	 * oneScreen scales its single child `outer`. `outer` holds colA (rooms, status, power/volume,
	 * talk, voice pick) and colB (D-pad, system keys, proof question, Heat apps button); arrange()
	 * puts the two side by side or stacks them.
	 */
	OneScreen oneScreen;
	/** Largest tile width while the Heat grid is built; 0 when unlimited. */
	int heatCap;
	/**
	 * result holds the full latest message and lives in the settings sheet. A TextWatcher mirrors
	 * its first clause into status, and into heatNote while the Heat sheet is open.
	 */
	TextView status, result, heard, question, proof, menuNote, boxStatus, heatNote,
		steps, pairResult;
	EditText code;
	FrameLayout heat;
	FrameLayout settings;
	EyesPanel eyes;
	/**
	 * Survives build(), which destroys and recreates eyes, so a rebuilt panel starts resumed or
	 * paused to match the page's lifecycle.
	 */
	boolean eyesResumed;
	LinearLayout confirm, codeRow;
	/**
	 * asking is the tag id of the key awaiting a Yes/No answer; null means no question is open,
	 * and answer() then does nothing. skin is the last applied skin key and is empty only before
	 * skin() first runs.
	 */
	String asking, skin = "";
	/**
	 * Id of the box menu folder expanded in the Heat sheet, or null; tapping the same folder again
	 * sets it back to null.
	 */
	String heatMenu;
	/**
	 * Key describing the header now shown. chrome() rebuilds the header only when this differs or
	 * chromeView is null.
	 */
	String chromeKey;
	View chromeView;
	/**
	 * Current theme colours baked into drawables at build time. skin() rebuilds the page when
	 * palette() yields different values.
	 */
	int body = 0xFF8E1B1B, trim = 0xFFE6C36A;
	boolean brewersBlue;
	TextToSpeech tts;
	/**
	 * Set by the engine's init callback. Until then, say() parks text in unsaid, and only the most
	 * recent text is kept.
	 */
	boolean ttsReady;
	String unsaid;
	/**
	 * Index into Ecp.TVS for the TV that TV commands go to; persisted as "room" in the "remote"
	 * preferences.
	 */
	volatile int room;
	/**
	 * Last box menu: loaded from BoxLan.cached at start and replaced only by a successful fetch in
	 * loadMenu(). Its "watch" and "menus" arrays feed the Heat sheet and icon fetching.
	 */
	JSONObject menu;

	RemotePage(FullscreenDashboard dashboard, FrameLayout page) {
		this.dashboard = dashboard;
		this.page = page;
		SharedPreferences prefs = dashboard.getSharedPreferences("remote", Context.MODE_PRIVATE);
		// Restores the last chosen TV, defaulting to 0; the value is used directly as an Ecp.TVS
		// index.
		room = prefs.getInt("room", 0);
		// Starting from the cached menu lets the Heat sheet show apps before loadMenu() returns,
		// or when the box can't be reached.
		menu = BoxLan.cached(dashboard);
		// build() must come first: skin(), check(), refreshBox() and loadMenu() all write into
		// views it creates, and refreshBox() finds keys by tag.
		build();
		skin();
		check();
		refreshBox();
		loadMenu();
	}

	/**
	 * Linear scan over HEAT by package; true only for the built-in apps.
	 */
	static boolean heatApp(String key) {
		for (String[] app : HEAT) if (app[1].equals(key)) return true;
		return false;
	}
	/**
	 * Throws away and recreates the whole page. Views are added in this order: backdrop, scaled
	 * remote, settings sheet, then Heat sheet. chrome() later inserts the header at index 1, just
	 * above the backdrop. Any earlier eyes panel is destroyed before its views are dropped.
	 */
	void build() {
		if (eyes != null) eyes.destroy();
		eyes = null;
		page.removeAllViews();
		backdrop = new ImageView(dashboard);
		backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
		page.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));
		oneScreen = new OneScreen(dashboard);
		outer = new LinearLayout(dashboard);
		outer.setPadding(dp(14), dp(6), dp(14), dp(6));
		colA = new LinearLayout(dashboard);
		colB = new LinearLayout(dashboard);
		for (LinearLayout col : new LinearLayout[]{colA, colB}) {
			col.setOrientation(LinearLayout.VERTICAL);
			col.setGravity(Gravity.CENTER_HORIZONTAL);
			outer.addView(col, new LinearLayout.LayoutParams(-1, -2));
		}
		// Clearing twoColumns makes the next arrange() apply orientation and column params to the
		// new columns, even if the width class hasn't changed.
		twoColumns = null;
		oneScreen.addView(outer, new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		page.addView(oneScreen, new FrameLayout.LayoutParams(-1, -1));

		// The top rail shares its width between the room pills (weight 1) and a fixed 42 dp gear.
		LinearLayout rail = row();
		rooms = new LinearLayout(dashboard);
		rooms.setGravity(Gravity.CENTER);
		rail.addView(rooms, new LinearLayout.LayoutParams(0, -2, 1));
		LinearLayout.LayoutParams gear = new LinearLayout.LayoutParams(dp(42), dp(42));
		gear.setMargins(dp(2), dp(4), dp(6), 0);
		rail.addView(gearButton(), gear);
		colA.addView(rail, new LinearLayout.LayoutParams(-1, -2));
		// One pill per Ecp.TVS row, labelled with column 0 and tagged "room-N". A tap persists the
		// choice, restyles the pills and checks the newly chosen TV.
		for (int index = 0; index < Ecp.TVS.length; index++) {
			int choice = index;
			TextView roomPill = pill(Ecp.TVS[index][0]);
			roomPill.setTag("room-" + index);
			// `choice` is a per-iteration copy because the lambda can't capture the loop counter.
			roomPill.setOnClickListener(click -> {
				room = choice;
				dashboard.getSharedPreferences("remote", Context.MODE_PRIVATE).edit().putInt("room", choice).apply();
				markRooms();
				check();
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(40), 1);
			params.setMargins(dp(6), dp(8), dp(6), dp(2));
			rooms.addView(roomPill, params);
		}

		// The one-line, ellipsized status shows only brief() summaries of longer messages.
		status = label("", 13);
		status.setTag("remote-status");
		status.setGravity(Gravity.CENTER);
		status.setSingleLine(true);
		status.setEllipsize(TextUtils.TruncateAt.END);
		colA.addView(status, new LinearLayout.LayoutParams(-1, -2));

		LinearLayout topRow = row();
		LinearLayout.LayoutParams topPlacement = new LinearLayout.LayoutParams(-1, -2);
		topPlacement.topMargin = dp(8);
		colA.addView(topRow, topPlacement);
		// Power sends with proof group "tv-power", so each successful press asks for confirmation
		// until that group is proven.
		LinearLayout power = card("tv-power", "Power");
		power.addView(icon(android.R.drawable.ic_lock_power_off, 40));
		power.addView(cardLabel("POWER"));
		power.setOnClickListener(click -> send("Power", "keypress", "Power", "tv-power"));
		// Volume is only a frame for its three chips, so it drops its own click handling and
		// ripple; taps land on the chips.
		LinearLayout volume = card("tv-volume", "Volume");
		volume.setClickable(false);
		volume.setForeground(null);
		volume.addView(icon(android.R.drawable.ic_lock_silent_mode_off, 34));
		volume.addView(cardLabel("VOLUME"));
		LinearLayout volumeButtons = new LinearLayout(dashboard);
		volumeButtons.setGravity(Gravity.CENTER);
		// Volume down and up use the three-argument send, which never asks a proof question; only
		// mute carries a proof group.
		volumeButtons.addView(chip("−", "tv-voldown", "Volume down",
			click -> send("Volume down", "keypress", "VolumeDown")), chipLp());
		volumeButtons.addView(chip("MUTE", "tv-mute", "Mute",
			click -> send("Mute", "keypress", "VolumeMute", "tv-mute")), chipLp());
		volumeButtons.addView(chip("+", "tv-volup", "Volume up",
			click -> send("Volume up", "keypress", "VolumeUp")), chipLp());
		volume.addView(volumeButtons, new LinearLayout.LayoutParams(-1, -2));
		LinearLayout.LayoutParams powerHalf = new LinearLayout.LayoutParams(0, dp(150), 1);
		powerHalf.setMargins(dp(6), dp(6), dp(6), dp(6));
		topRow.addView(power, powerHalf);
		LinearLayout.LayoutParams volumeHalf = new LinearLayout.LayoutParams(powerHalf);
		topRow.addView(volume, volumeHalf);
		// Built here but placed in the settings sheet's HELP section further down.
		TextView powerNote = label("Power turns the TV off; turning it back on from standby needs " +
			"Fast TV start switched on in the TV's power settings.", 13);
		powerNote.setGravity(Gravity.CENTER);
		powerNote.setTag("help-power");

		// The large TALK bar; listen() decides whether an app or the recognizer handles it.
		LinearLayout talk = new LinearLayout(dashboard);
		talk.setGravity(Gravity.CENTER);
		talk.setTag("voice");
		talk.setContentDescription("Voice: tap and talk");
		talk.setBackground(glass(32));
		talk.setForeground(ripple());
		talk.setClickable(true);
		talk.setFocusable(true);
		talk.setOnClickListener(click -> listen());
		talk.setElevation(dp(6));
		talk.addView(icon(android.R.drawable.ic_btn_speak_now, 34));
		TextView talkLabel = cardLabel("TALK");
		talkLabel.setTextSize(30);
		talkLabel.setPadding(dp(14), 0, 0, 0);
		talk.addView(talkLabel);
		LinearLayout.LayoutParams talkPlacement = new LinearLayout.LayoutParams(-1, dp(72));
		talkPlacement.setMargins(dp(6), dp(12), dp(6), dp(4));
		colA.addView(talk, talkPlacement);
		// aiLabel() fills in the text. pickAi() cycles the choice and finds this pill again by its
		// "ai-pick" tag.
		TextView ai = pill("");
		ai.setTag("ai-pick");
		ai.setTextSize(14);
		ai.setOnClickListener(click -> pickAi());
		LinearLayout.LayoutParams aiPlacement = new LinearLayout.LayoutParams(-1, dp(42));
		aiPlacement.setMargins(dp(30), dp(2), dp(30), dp(4));
		colA.addView(ai, aiPlacement);
		aiLabel(ai);
		heard = label("", 13);
		heard.setTag("voice-heard");
		heard.setGravity(Gravity.CENTER);
		heard.setVisibility(View.GONE);
		result = label("", 15);
		result.setTag("remote-result");
		result.setGravity(Gravity.CENTER);
		// Empty text is ignored, so clearing result leaves status and heatNote as they were.
		result.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence sequence, int start, int count, int added) {}
			public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
			public void afterTextChanged(Editable edit) {
				if (edit.length() > 0) {
					status.setText(brief(edit.toString()));
					if (heatNote != null && heat.getVisibility() == View.VISIBLE)
						heatNote.setText(brief(edit.toString()));
				}
			}
		});

		// A 230 dp ring with four arrows at its edges and OK in the centre. Each key is tagged
		// with its KEYS id so refreshBox() can find and caption it.
		FrameLayout dpad = new FrameLayout(dashboard);
		dpad.setBackground(ring());
		LinearLayout.LayoutParams ring = new LinearLayout.LayoutParams(dp(230), dp(230));
		ring.setMargins(0, dp(14), 0, dp(6));
		colB.addView(dpad, ring);
		dpad.addView(padKey("box-up", "▲"), new FrameLayout.LayoutParams(dp(76), dp(70), Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		dpad.addView(padKey("box-down", "▼"), new FrameLayout.LayoutParams(dp(76), dp(70), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		dpad.addView(padKey("box-left", "◀"), new FrameLayout.LayoutParams(dp(70), dp(76), Gravity.START | Gravity.CENTER_VERTICAL));
		dpad.addView(padKey("box-right", "▶"), new FrameLayout.LayoutParams(dp(70), dp(76), Gravity.END | Gravity.CENTER_VERTICAL));
		dpad.addView(padKey("box-ok", "OK"), new FrameLayout.LayoutParams(dp(88), dp(88), Gravity.CENTER));
		LinearLayout systems = row();
		colB.addView(systems);
		// Back, Home and Box power use button(), which has a glyph face and a caption below it.
		for (String id : new String[]{"box-back", "box-home", "box-power"}) systems.addView(keyButton(id));
		// Hidden until ask() shows it; Yes and No call answer().
		confirm = row();
		confirm.setVisibility(View.GONE);
		question = label("", 15);
		question.setTag("box-question");
		question.setGravity(Gravity.CENTER);
		LinearLayout prompt = new LinearLayout(dashboard);
		prompt.setOrientation(LinearLayout.VERTICAL);
		prompt.setGravity(Gravity.CENTER_HORIZONTAL);
		prompt.addView(question, new LinearLayout.LayoutParams(-1, -2));
		LinearLayout choices = row();
		TextView yes = pill("Yes, it did");
		yes.setTag("box-yes");
		yes.setOnClickListener(x -> answer(true));
		TextView no = pill("No");
		no.setTag("box-no");
		no.setOnClickListener(x -> answer(false));
		LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, dp(48), 1);
		half.setMargins(dp(6), dp(6), dp(6), dp(6));
		choices.addView(yes, half);
		choices.addView(no, new LinearLayout.LayoutParams(half));
		prompt.addView(choices, new LinearLayout.LayoutParams(-1, -2));
		confirm.addView(prompt, new LinearLayout.LayoutParams(-1, -2));
		colB.addView(confirm, new LinearLayout.LayoutParams(-1, -2));
		proof = label("", 12);
		proof.setTag("box-proof");
		proof.setGravity(Gravity.CENTER);
		// The EYES panel starts with EyesPanel.unavailable() and is told at once whether the page
		// is resumed and whether pager page 3 is showing.
		if (eyesEnabled) {
			colB.addView(section("EYES"));
			eyes = new EyesPanel(this, EyesPanel.unavailable());
			eyes.resumed(eyesResumed);
			eyes.visible(dashboard.pager.page == FullscreenDashboard.REMOTE);
			colB.addView(eyes.panel, new LinearLayout.LayoutParams(-1, -2));
		}

		// Opens the full-page Heat sheet, which rebuilds its grid and starts an icon fetch.
		TextView open = pill("Heat apps");
		open.setTag("heat-apps");
		open.setOnClickListener(x -> showHeat(true));
		LinearLayout.LayoutParams apps = new LinearLayout.LayoutParams(-1, dp(56));
		apps.setMargins(dp(6), dp(4), dp(6), dp(8));
		colB.addView(open, apps);
		menuNote = label("", 13);
		menuNote.setTag("box-menu-note");
		menuNote.setGravity(Gravity.CENTER);

		// Box setup, tests, messages and help live in the settings sheet.
		LinearLayout setup = sheetColumn();
		setup.addView(section("SET UP THE BOX"));
		boxStatus = label("", 13);
		boxStatus.setTag("box-status");
		boxStatus.setGravity(Gravity.CENTER);
		setup.addView(boxStatus, new LinearLayout.LayoutParams(-1, -2));
		// A borderless, left-aligned pill that holds the setup checklist written by refreshBox().
		steps = pill("");
		steps.setTag("box-steps");
		steps.setGravity(Gravity.START);
		steps.setTextSize(14);
		steps.setBackground(null);
		steps.setPadding(dp(16), dp(10), dp(16), dp(10));
		LinearLayout.LayoutParams stepsPlacement = new LinearLayout.LayoutParams(-1, -2);
		stepsPlacement.setMargins(dp(4), dp(6), dp(4), dp(6));
		setup.addView(steps, stepsPlacement);
		LinearLayout first = row();
		setup.addView(first);
		// Launches the app id in column 3 of the current Ecp.TVS row through the three-argument
		// send with type "launch".
		first.addView(button("Show the box", 0, "box-input", click ->
			send("Switched this TV to the box", "launch", Ecp.TVS[room][3])));
		first.addView(button("Pair the box", 0, "box-pair", click -> pairStart()));
		pairResult = label("", 15);
		pairResult.setTag("box-pair-result");
		pairResult.setGravity(Gravity.CENTER);
		pairResult.setVisibility(View.GONE);
		setup.addView(pairResult, new LinearLayout.LayoutParams(-1, -2));
		// The code row stays hidden until pairStart() reaches the box and shows it.
		codeRow = row();
		codeRow.setVisibility(View.GONE);
		setup.addView(codeRow, new LinearLayout.LayoutParams(-1, -2));
		code = new EditText(dashboard);
		code.setTag("box-code");
		code.setHint("Code on the TV");
		code.setTextColor(INK);
		code.setHintTextColor(0x99FFF1D8);
		code.setSingleLine(true);
		code.setGravity(Gravity.CENTER);
		code.setTextSize(22);
		code.setBackground(glass(14));
		code.setInputType(InputType.TYPE_CLASS_TEXT |
			InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// Input is capped at 6 characters, upper-case, without suggestions, to fit the 6-character
		// code the TV shows.
		code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
		codeRow.addView(code, new LinearLayout.LayoutParams(0, dp(56), 1));
		TextView send = pill("Pair");
		send.setTag("box-code-ok");
		send.setOnClickListener(click -> pairFinish());
		LinearLayout.LayoutParams sendPlacement = new LinearLayout.LayoutParams(dp(110), dp(48));
		sendPlacement.leftMargin = dp(10);
		codeRow.addView(send, sendPlacement);
		setup.addView(section("BOX TEST"));
		setup.addView(proof, new LinearLayout.LayoutParams(-1, -2));
		setup.addView(menuNote, new LinearLayout.LayoutParams(-1, -2));
		setup.addView(section("LAST MESSAGE"));
		setup.addView(result, new LinearLayout.LayoutParams(-1, -2));
		setup.addView(heard, new LinearLayout.LayoutParams(-1, -2));
		setup.addView(section("HELP"));
		setup.addView(powerNote, new LinearLayout.LayoutParams(-1, -2));
		TextView voiceNote = label("Voice and TALK use only buttons proven with a live test.", 13);
		voiceNote.setTag("help-voice");
		voiceNote.setGravity(Gravity.CENTER);
		setup.addView(voiceNote, new LinearLayout.LayoutParams(-1, -2));

		// Called after sheetColumn(), so the Heat sheet lies above the settings sheet in z-order.
		heatView();
		markRooms();
		// oneScreen was added to page, so its params are FrameLayout params. The bottom margin is
		// fixed here, and chrome() sets the top margin.
		FrameLayout.LayoutParams placement = (FrameLayout.LayoutParams) oneScreen.getLayoutParams();
		// Leave room for the dock at the bottom.
		placement.bottomMargin = dp(DOCK);
		// removeAllViews() already dropped the old header, so both fields are cleared to make
		// chrome() create and insert a new one.
		chromeView = null;
		chromeKey = null;
		chrome();
	}

	/**
	 * Always re-checks the header, then stops unless the skin version or theme changed. When the
	 * palette colours or the brewers flag differ, the page is rebuilt. After a rebuild, box
	 * captions and TV status are refreshed, except on the very first call, because the constructor
	 * runs those next.
	 */
	void skin() {
		ThemeStore.Skin theme = ThemeStore.load(dashboard);
		String nextSkin = FeedPage.skinVersion(dashboard) + "|" + ThemeSelection.get(dashboard);
		chrome();
		if (nextSkin.equals(skin)) return;
		// skin is empty only before the first successful pass.
		boolean firstSkin = skin.isEmpty();
		skin = nextSkin;
		DisplayMetrics metrics = dashboard.getResources().getDisplayMetrics();
		Bitmap background = Backdrops.fill(theme.image("background"), theme.dir, metrics.widthPixels, metrics.heightPixels);
		Bitmap header = theme.image("header");
		int[] tones = palette(ThemeSelection.get(dashboard), header);
		boolean brewers = "brewers".equals(ThemeSelection.get(dashboard));
		// Only colour or brewers changes need build(), because body, trim and brewersBlue are
		// baked into drawables when views are created.
		if (tones[0] != body || tones[1] != trim || brewers != brewersBlue) {
			body = tones[0];
			trim = tones[1];
			brewersBlue = brewers;
			build();
			if (!firstSkin) {
				refreshBox();
				check();
			}
		}
		// A missing background image falls back to a flat colour that depends on the Glass look.
		backdrop.setImageBitmap(background);
		if (background == null) backdrop.setImageDrawable(new ColorDrawable(GlassLook.on(dashboard) ? 0xFF000000 : 0xFF11141A));
		// Forces a fresh header even when its key matches. renderMenu() then redraws tiles whose
		// figures come from the theme.
		chromeKey = null;
		chrome();
		renderMenu();
	}

	/** Rendered size of the dashboard in dp: width, height. */
	int[] size() {
		int width;
		int height;
		// Prefers the dashboard's rendered size in dp. Before the first render it uses screen
		// pixels over density, at least 80; for example, 1080 px at density 2.625 gives 411 dp.
		if (dashboard.renderedWidth > 0) {
			width = dashboard.widthDp();
			height = dashboard.heightDp();
		} else {
			DisplayMetrics metrics = dashboard.getResources().getDisplayMetrics();
			width = Math.max(80, Math.round(metrics.widthPixels / metrics.density));
			height = Math.max(80, Math.round(metrics.heightPixels / metrics.density));
		}
		return new int[]{width, height};
	}

	/** Rebuilds the shared header only when its size, skin, theme or weather changed. */
	void chrome() {
		// The header depends on size, skin, theme and weather text, so all four go into its cache
		// key.
		int[] rendered = size();
		String key = rendered[0] + "x" + rendered[1] + "|" + FeedPage.skinVersion(dashboard) +
			"|" + ThemeSelection.get(dashboard) + "|" + String.join("|", FrontWeatherJob.display(dashboard));
		// Skips the rebuild only while a header exists and nothing in its key changed.
		if (chromeView != null && key.equals(chromeKey)) return;
		RemoteViews views = new RemoteViews(dashboard.getPackageName(), R.layout.remote_chrome);
		SharedHeader.render(dashboard, views, FullscreenDashboard.DASHBOARD_ID, rendered[0], rendered[1]);
		ThemeStore.load(dashboard).surfaces(views, rendered[0], rendered[1]);
		AgentDock.bind(dashboard, views, rendered[0]);
		// Inflates the RemoteViews layout into a real view, with page as the parent for layout
		// params.
		View next = views.apply(dashboard, page);
		next.setTag("remote-chrome");
		oldThemeBanner(next);
		// The old header is removed before the new one is inserted, so only one header sits at
		// index 1.
		if (chromeView != null) page.removeView(chromeView);
		// Just above the backdrop.
		page.addView(next, 1, new FrameLayout.LayoutParams(-1, -1));
		chromeView = next;
		chromeKey = key;
		((FrameLayout.LayoutParams) oneScreen.getLayoutParams()).topMargin =
			dp(SharedGeometry.header(rendered[0], rendered[1]) + 12);
		// The top margin set just before is the header height from SharedGeometry plus 12 dp, so
		// the remote starts below the header. requestLayout() makes that margin take effect.
		oneScreen.requestLayout();
	}

	/**
	 * Each `shaped` pair is {plain TextView id, ink view id}. The ink view is hidden and the plain
	 * one shown in serif bold with the theme's label colour. Every id must exist in the inflated
	 * layout, or the chained calls throw.
	 */
	void oldThemeBanner(View header) {
		if (GlassLook.on(dashboard)) return;
		// Outside Glass: a ball-styled banner and plain serif header text.
		header.findViewById(R.id.front_header_oval).setBackground(
			ball(22).darker(.5f).sheen(.40f));
		header.findViewById(R.id.theme_header).setVisibility(View.GONE);
		header.findViewById(R.id.theme_header_frame).setVisibility(View.GONE);
		int[][] shaped = {{R.id.front_clock, R.id.front_clock_ink},
			{R.id.front_ampm, R.id.front_ampm_ink},
			{R.id.front_date, R.id.front_date_ink},
			{R.id.front_weather_temp, R.id.front_weather_temp_ink},
			{R.id.front_weather_place, R.id.front_weather_place_ink},
			{R.id.front_weather_age, R.id.front_weather_age_ink}};
		for (int[] pair : shaped) {
			header.findViewById(pair[1]).setVisibility(View.GONE);
			TextView text = header.findViewById(pair[0]);
			text.setVisibility(View.VISIBLE);
			text.setTextColor(glassInk());
			text.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
			text.setShadowLayer(6, 0, 2, 0xCC000000);
			text.setLetterSpacing(.04f);
		}
	}

	/** Full-page Heat apps sheet, hidden until opened. */
	void heatView() {
		// The sheet is clickable so touches on it never fall through to the remote underneath.
		heat = new FrameLayout(dashboard);
		heat.setTag("heat-apps-view");
		heat.setVisibility(View.GONE);
		heat.setClickable(true);
		heat.setBackgroundColor(GlassLook.on(dashboard) ? 0xFF000000 : 0xFF080B12);
		heat.setElevation(dp(16));
		ScrollView scroll = new ScrollView(dashboard);
		// Capped limits the sheet column to 691 dp in Glass and 560 dp otherwise, but only when
		// the screen is wider than 640 dp.
		Capped body = new Capped(dashboard, GlassLook.on(dashboard) ? HEAT_COLUMN : 560);
		body.setOrientation(LinearLayout.VERTICAL);
		body.setGravity(Gravity.CENTER_HORIZONTAL);
		body.setPadding(dp(14), dp(14), dp(14), dp(24));
		LinearLayout titleRow = row();
		TextView title = section("HEAT APPS");
		title.setPadding(0, dp(6), 0, dp(6));
		titleRow.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
		TextView back = pill("Back");
		back.setTag("heat-back");
		back.setContentDescription("Back to the remote");
		back.setOnClickListener(click -> showHeat(false));
		titleRow.addView(back, new LinearLayout.LayoutParams(dp(96), dp(48)));
		body.addView(titleRow, new LinearLayout.LayoutParams(-1, -2));
		heatNote = label("", 13);
		heatNote.setTag("heat-result");
		heatNote.setGravity(Gravity.CENTER);
		body.addView(heatNote, new LinearLayout.LayoutParams(-1, -2));
		heatList = new LinearLayout(dashboard);
		heatList.setOrientation(LinearLayout.VERTICAL);
		body.addView(heatList, new LinearLayout.LayoutParams(-1, -2));
		scroll.addView(body, new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
		heat.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
		page.addView(heat, new FrameLayout.LayoutParams(-1, -1));
	}

	/** One tile per app: the cached launcher icon if there is one, else a monogram. */
	View heatEntry(String group, String name, String packageName, boolean enabled) {
		// Outside Glass, apps use theme figure tiles from appTile().
		if (!GlassLook.on(dashboard)) return appTile(group, name, packageName, enabled);
		// Known packages take their monogram and plate colour from HEAT_LOOK. Others use the first
		// letter of the name, or "?" for an empty name, on the default plate.
		Object[] look = HEAT_LOOK.get(packageName);
		String monogram = look != null ? (String) look[0]
			: (name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(Locale.ROOT));
		int plate = look != null ? (Integer) look[1] : -13674878;
		Bitmap mark = HeatIcons.cached(dashboard, packageName);
		Drawable logo = mark != null ? new BitmapDrawable(dashboard.getResources(), mark) : null;
		// Disabled entries get no listener, so heatTile adds no click handling or ripple, and
		// disable() dims them.
		View.OnClickListener action = enabled ? (view -> openOnBox(name, packageName)) : null;
		// When a cached icon exists, the letter is blanked so only the logo shows on the plate.
		// The tag is "app:<group>:<package>".
		View entry = heatTile(name, logo != null ? "" : monogram, logo, plate,
			"app:" + group + ":" + packageName, true, action);
		if (!enabled) disable(entry);
		return entry;
	}

	/** A rounded colour plate of fixed aspect, with the icon centred on it. */
	final class HeatFace extends TextView {
		final GradientDrawable plate;
		final Drawable mark;
		/**
		 * With a logo, the background is a two-layer stack: the plate as layer 0 and the logo as
		 * layer 1, which onSizeChanged then sizes.
		 */
		HeatFace(int color, Drawable logo) {
			super(RemotePage.this.dashboard);
			plate = new GradientDrawable();
			mark = logo;
			plate.setColor(color);
			Drawable back = plate;
			if (logo != null) back = new LayerDrawable(new Drawable[]{plate, logo});
			setBackground(back);
		}
		/**
		 * Keeps the offered width and forces the height to width / HEAT_ASPECT, whatever the text
		 * size; a 200 px wide face becomes 107 px tall.
		 */
		@Override protected void onMeasure(int width, int height) {
			int cellWidth = MeasureSpec.getSize(width);
			super.onMeasure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(Math.round(cellWidth / HEAT_ASPECT), MeasureSpec.EXACTLY));
		}
		/**
		 * The corner radius follows width. The logo is scaled to fit within 62% of the width and
		 * 50% of the height, keeping its ratio. For a 300×160 face and a 192×192 logo, scale =
		 * min(186/192, 80/192) ≈ 0.417, giving an 80×80 px logo centred on the plate.
		 */
		@Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
			super.onSizeChanged(width, height, oldWidth, oldHeight);
			plate.setCornerRadius(HEAT_ROUND * width);
			if (mark != null && mark.getIntrinsicWidth() > 0) {
				float scale = Math.min(width * 0.62f / mark.getIntrinsicWidth(),
					height * 0.50f / mark.getIntrinsicHeight());
				// This cast holds because a non-null mark means the constructor built a
				// LayerDrawable.
				LayerDrawable stack = (LayerDrawable) getBackground();
				stack.setLayerGravity(1, Gravity.CENTER);
				stack.setLayerSize(1, Math.round(mark.getIntrinsicWidth() * scale),
					Math.round(mark.getIntrinsicHeight() * scale));
			}
		}
	}

	/**
	 * Prominent tiles show the name below the plate. Non-prominent ones, the Glass folder tiles,
	 * keep an invisible " " line so rows of both kinds stay the same height.
	 */
	View heatTile(String name, String letter, Drawable logo, int plate, String tag,
			boolean prominent, View.OnClickListener action) {
		LinearLayout tile = new LinearLayout(dashboard);
		tile.setOrientation(LinearLayout.VERTICAL);
		tile.setGravity(Gravity.CENTER_HORIZONTAL);
		tile.setTag(tag);
		tile.setContentDescription(name);
		HeatFace face = new HeatFace(plate, logo);
		face.setTag("heat-face");
		face.setText(letter);
		face.setTextColor(0xFFFFFFFF);
		face.setTypeface(Typeface.DEFAULT_BOLD);
		face.setGravity(Gravity.CENTER);
		face.setMaxLines(2);
		// The letter shrinks as it gets longer: 44 sp for one character, 38 sp for two and 30 sp
		// for more; folder labels use 25 sp.
		face.setTextSize(prominent ? (letter.length() == 1 ? 44
			: letter.length() == 2 ? 38 : 30) : 25);
		tile.addView(face, new LinearLayout.LayoutParams(-1, -2));
		TextView text = new TextView(dashboard);
		text.setTag("heat-name");
		text.setText(prominent ? name : " ");
		text.setTextColor(0xFFFFFFFF);
		text.setTextSize(18);
		text.setGravity(Gravity.CENTER);
		text.setSingleLine(true);
		text.setEllipsize(TextUtils.TruncateAt.END);
		text.setPadding(0, dp(7), 0, 0);
		if (!prominent) text.setVisibility(View.INVISIBLE);
		tile.addView(text, new LinearLayout.LayoutParams(-1, -2));
		// Without an action the tile stays non-clickable and has no ripple.
		if (action != null) {
			tile.setClickable(true);
			tile.setFocusable(true);
			tile.setOnClickListener(action);
			tile.setForeground(new RippleDrawable(ColorStateList.valueOf(0x55FFFFFF), null, null));
		}
		return tile;
	}

	/** In Glass with a paired box, fetch icons for every listed app and redraw when any arrived. */
	void fetchIcons() {
		// Runs only in Glass with a paired box; otherwise icons are never fetched.
		if (!GlassLook.on(dashboard) || !AtvRemote.box.paired(dashboard)) return;
		// Collects the packages of the built-in apps, the watch list and every folder; duplicates
		// are passed on as they are.
		List<String> packages = new ArrayList<>();
		for (String[] app : HEAT) packages.add(app[1]);
		JSONArray watch = menu == null ? null : menu.optJSONArray("watch");
		if (watch != null) for (int index = 0; index < watch.length(); index++) {
			JSONObject item = watch.optJSONObject(index);
			if (item != null) packages.add(item.optString("package"));
		}
		JSONArray fetchedMenus = menu == null ? null : menu.optJSONArray("menus");
		if (fetchedMenus != null) for (int group = 0; group < fetchedMenus.length(); group++) {
			JSONArray apps = fetchedMenus.optJSONObject(group) == null ? null
				: fetchedMenus.optJSONObject(group).optJSONArray("apps");
			if (apps != null) for (int index = 0; index < apps.length(); index++) {
				JSONObject item = apps.optJSONObject(index);
				if (item != null) packages.add(item.optString("package"));
			}
		}
		// The fetch runs on the worker thread, and the sheet is redrawn on the UI thread only when
		// HeatIcons.refresh reports a change.
		io.execute(() -> {
			if (HeatIcons.refresh(dashboard, packages)) dashboard.watcher.post(this::renderHeat);
		});
	}

	/** Rebuilds the Heat sheet from the latest menu. */
	void renderHeat() {
		// Returns before heatView() has created the list.
		if (heatList == null) return;
		heatList.removeAllViews();
		// Tiles are tappable only while the box is paired.
		boolean usable = AtvRemote.box.paired(dashboard);
		int shownWidth = size()[0];
		// heatCap caps ballTile widths at a third of the usable column. For example, 400 dp at
		// density 2: dp(400)=800 px is not over dp(640)=1280 px, so 800 − 56 = 744, 744 / 3 = 248,
		// and 248 − 36 = 212 px.
		heatCap = Math.max(1, (dp(dp(shownWidth) > dp(640) ? 560 : shownWidth) - dp(28)) / 3 - dp(18));
		List<View> pads = new ArrayList<>();
		// Grid order is the built-in apps, then watch items that aren't built-in, then one tile
		// per menu folder, all in three columns.
		for (String[] app : HEAT) pads.add(heatEntry("Heat", app[0], app[1], usable));
		JSONArray watch = menu == null ? null : menu.optJSONArray("watch");
		if (watch != null) for (int index = 0; index < watch.length(); index++) {
			JSONObject item = watch.optJSONObject(index);
			if (item == null || heatApp(item.optString("package"))) continue;
			pads.add(heatEntry("Watch", item.optString("label"),
				item.optString("package"), usable));
		}
		JSONArray menus = menu == null ? null : menu.optJSONArray("menus");
		if (menus != null) for (int index = 0; index < menus.length(); index++) {
			JSONObject item = menus.optJSONObject(index);
			if (item == null) continue;
			String group = item.optString("id");
			String groupLabel = item.optString("name");
			// Tapping a folder opens it, or closes it if it is already open, and rebuilds the
			// whole sheet.
			View.OnClickListener expand = view -> {
				heatMenu = group.equals(heatMenu) ? null : group;
				renderHeat();
			};
			View folder;
			// In Glass a folder is a plain plate with its name on the face. Otherwise it is a
			// theme figure chosen through MENU_SLOTS.
			if (GlassLook.on(dashboard))
				folder = heatTile(groupLabel, groupLabel, null, -13674878,
					"heat-menu:" + group, false, expand);
			else folder = tile(figure(
				MENU_SLOTS.getOrDefault(group, "front_google")), groupLabel,
				"heat-menu:" + group, expand);
			pads.add(folder);
		}
		grid(heatList, pads, 3);
		// Below the grid, the open folder gets a title and its apps in a second grid, or a note
		// when it has no apps.
		if (heatMenu != null && menus != null) for (int index = 0; index < menus.length(); index++) {
			JSONObject item = menus.optJSONObject(index);
			if (item == null || !heatMenu.equals(item.optString("id"))) continue;
			TextView folderTitle = label(item.optString("name"), 15);
			folderTitle.setTypeface(null, Typeface.BOLD);
			folderTitle.setGravity(Gravity.CENTER);
			folderTitle.setPadding(0, dp(8), 0, dp(2));
			heatList.addView(folderTitle);
			JSONArray apps = item.optJSONArray("apps");
			if (apps == null || apps.length() == 0) {
				TextView empty = label("(empty: add apps to " + item.optString("name") + " on the TV)", 13);
				empty.setTag("heat-menu-empty");
				empty.setGravity(Gravity.CENTER);
				heatList.addView(empty);
				continue;
			}
			List<View> folderApps = new ArrayList<>();
			for (int app = 0; app < apps.length(); app++) {
				JSONObject appItem = apps.optJSONObject(app);
				if (appItem == null) continue;
				folderApps.add(heatEntry("Heat-" + item.optString("id"),
					appItem.optString("label"), appItem.optString("package"), usable));
			}
			grid(heatList, folderApps, 3);
		}
		// The refresh pill appears only when a menu is held, cached or fetched.
		if (menu != null) {
			TextView refresh = pill("Refresh the menu");
			refresh.setTag("box-menu-refresh");
			refresh.setOnClickListener(x -> loadMenu());
			LinearLayout.LayoutParams placement = new LinearLayout.LayoutParams(-1, dp(44));
			placement.setMargins(dp(40), dp(10), dp(40), 0);
			heatList.addView(refresh, placement);
		}
		// Reset so heatCap limits ballTile sizes only while this grid is being built.
		heatCap = 0;
		// The pairing hint is cleared only if heatNote still shows exactly that text, so a newer
		// message survives.
		if (!usable) heatNote.setText("Pair the box to open these on the TV from here.");
		else if ("Pair the box to open these on the TV from here."
			.contentEquals(heatNote.getText())) heatNote.setText("");
	}

	/**
	 * Closing also collapses any open folder, so the sheet reopens folded. Opening rebuilds from
	 * the current menu and starts an icon fetch.
	 */
	void showHeat(boolean open) {
		if (heat != null) heat.setVisibility(open ? View.VISIBLE : View.GONE);
		if (!open) heatMenu = null;
		if (open) {
			renderHeat();
			fetchIcons();
		}
	}

	/** Body and trim colours: declared ones for known themes, else taken from the header art. */
	static int[] palette(String theme, Bitmap art) {
		int[] declared = DECLARED.get(theme);
		// Returns a copy of a declared pair, or derives one from the header art.
		return declared != null ? declared.clone() : palette(art);
	}

	/** Picks a body colour and a bright trim colour from a scaled sample of the art. */
	static int[] palette(Bitmap art) {
		// Defaults returned when there is no art, or when no pixel votes.
		int body = 0xFF34425E, edge = 0xFFE6C36A;
		if (art == null) return new int[]{body, edge};
		// A 96×32 sample (3,072 pixels) keeps the hue vote cheap whatever the art's size.
		Bitmap small = Bitmap.createScaledBitmap(art, 96, 32, true);
		// 15-degree hue buckets; saturated mid-tone pixels vote for the body,
		// bright moderately saturated ones for the trim.
		final int bins = 24;
		double[] weight = new double[bins], bright = new double[bins];
		double[][] sums = new double[bins][3], edgeSums = new double[bins][3];
		float[] hsv = new float[3];
		for (int y = 0; y < small.getHeight(); y++) for (int x = 0; x < small.getWidth(); x++) {
			int pixel = small.getPixel(x, y);
			Color.colorToHSV(pixel, hsv);
			// Hue buckets are 15° wide; hue 200 gives bucket 13, and min() keeps the top edge
			// inside bucket 23.
			int bin = Math.min(bins - 1, (int) (hsv[0] / (360f / bins)));
			// Body votes come from saturation over 0.45 and value between 0.25 and 0.80, weighted
			// s²·v; s=0.8 and v=0.5 vote 0.32. Saturation counts more than brightness.
			if (hsv[1] > .45f && hsv[2] > .25f && hsv[2] < .80f) {
				double value = hsv[1] * hsv[1] * hsv[2];
				weight[bin] += value;
				sums[bin][0] += Color.red(pixel) * value;
				sums[bin][1] += Color.green(pixel) * value;
				sums[bin][2] += Color.blue(pixel) * value;
			}
			// Trim votes come from value over 0.68 and saturation between 0.20 and 0.85, weighted
			// by value. One pixel can vote for both.
			if (hsv[2] > .68f && hsv[1] > .20f && hsv[1] < .85f) {
				edgeSums[bin][0] += Color.red(pixel) * hsv[2];
				edgeSums[bin][1] += Color.green(pixel) * hsv[2];
				edgeSums[bin][2] += Color.blue(pixel) * hsv[2];
				bright[bin] += hsv[2];
			}
		}
		// brightBin is the bucket with the most bright weight; on a tie, the lower index wins.
		int bodyBin = -1, brightBin = -1;
		for (int bin = 0; bin < bins; bin++)
			if (bright[bin] > 0 && (brightBin < 0 || bright[bin] > bright[brightBin])) brightBin = bin;
		// The body hue must sit at least two buckets away from the trim hue.
		for (int bin = 0; bin < bins; bin++) {
			// Distance wraps around the hue circle, so buckets 1 and 23 are 2 apart. With no
			// bright bucket it is 99, and any body bucket qualifies.
			int distance = brightBin < 0 ? 99
				: Math.min(Math.abs(bin - brightBin), bins - Math.abs(bin - brightBin));
			if (distance >= 2 && weight[bin] > 0 && (bodyBin < 0 || weight[bin] > weight[bodyBin])) bodyBin = bin;
		}
		// The body is the weighted mean RGB of the winning bucket, toned to saturation 0.68–0.95
		// and value 0.58.
		if (bodyBin >= 0) body = tone(Color.rgb(
			(int) (sums[bodyBin][0] / weight[bodyBin]),
			(int) (sums[bodyBin][1] / weight[bodyBin]),
			(int) (sums[bodyBin][2] / weight[bodyBin])), .85f, .58f);
		// The trim is the mean RGB of the brightest bucket, toned to saturation 0.44–0.65 and
		// value 0.92.
		if (brightBin >= 0) edge = tone(Color.rgb(
			(int) (edgeSums[brightBin][0] / bright[brightBin]),
			(int) (edgeSums[brightBin][1] / bright[brightBin]),
			(int) (edgeSums[brightBin][2] / bright[brightBin])), .55f, .92f);
		return new int[]{body, edge};
	}

	/** Keeps the hue, clamps saturation around the target and sets a fixed brightness. */
	static int tone(int color, float targetSaturation, float contrastValue) {
		// With a target of 0.85, saturation is clamped to 0.68–0.95, so 0.3 becomes 0.68; value
		// is replaced outright.
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[1] = Math.max(hsv[1], targetSaturation * .80f);
		hsv[1] = Math.min(hsv[1], targetSaturation + .10f);
		hsv[2] = contrastValue;
		return Color.HSVToColor(hsv);
	}

	/** Scales the RGB channels, capped at 255; the result is opaque. */
	static int shade(int color, float factor) {
		// Alpha is dropped, and each channel is truncated. Halving 0xE6C36A gives 115, 97 and 53.
		return Color.rgb(Math.min(255, (int) (Color.red(color) * factor)),
			Math.min(255, (int) (Color.green(color) * factor)),
			Math.min(255, (int) (Color.blue(color) * factor)));
	}

	/**
	 * Device and name are read on the UI thread before the job is queued, so the command goes to
	 * the TV chosen at tap time. A 200 reply asks the proof question unless the group is already
	 * proven; other codes and exceptions only report. Keys starting with "Power" get a
	 * power-specific silent message.
	 */
	void send(String label, String type, String key, String proofGroup) {
		String device = Ecp.TVS[room][2];
		String roomName = Ecp.TVS[room][0];
		result.setText(label + "…");
		io.execute(() -> {
			String text;
			boolean needsProof = false;
			try {
				Ecp.Reply reply = Ecp.key(device, key);
				needsProof = reply.code == 200 && !proven(proofGroup);
				text = reply.code == 200 ? "✓ " + label + " (" + roomName + " TV)"
					: Ecp.refused(roomName + " TV", label, reply.code);
			} catch (Exception refused) {
				text = Ecp.silent(roomName + " TV", key.startsWith("Power"));
			}
			boolean askProof = needsProof;
			String finalText = text;
			dashboard.watcher.post(() -> {
				result.setText(finalText);
				if (askProof) ask(proofGroup);
			});
		});
	}

	/**
	 * Three-argument form: "launch" calls Ecp.launch and anything else calls Ecp.key. It never
	 * asks a proof question.
	 */
	void send(String label, String type, String key) {
		String device = Ecp.TVS[room][2];
		String roomName = Ecp.TVS[room][0];
		result.setText(label + "…");
		io.execute(() -> {
			String text;
			try {
				Ecp.Reply reply = type.equals("launch")
					? Ecp.launch(device, key) : Ecp.key(device, key);
				text = reply.code == 200 ? "✓ " + label + " (" + roomName + " TV)"
					: Ecp.refused(roomName + " TV", label, reply.code);
			} catch (Exception refused) {
				text = Ecp.silent(roomName + " TV", key.startsWith("Power"));
			}
			String finalText = text;
			dashboard.watcher.post(() -> result.setText(finalText));
		});
	}

	/**
	 * The TV counts as connected only on a 200 reply whose "serial-number" field equals column 1
	 * of its Ecp.TVS row. Any other answer means a different device replied. An exception means
	 * the TV can't be reached.
	 */
	void check() {
		String device = Ecp.TVS[room][2];
		String serial = Ecp.TVS[room][1];
		String roomName = Ecp.TVS[room][0];
		String model = Ecp.TVS[room][4];
		status.setText(roomName + " TV · checking…");
		io.execute(() -> {
			String text;
			try {
				Ecp.Reply reply = Ecp.deviceInfo(device);
				boolean expected = reply.code == 200 && Ecp.field(reply.body, "serial-number").equals(serial);
				text = expected ? roomName + " TV · " + model + " · connected"
					: roomName + " TV · another device answered";
			} catch (Exception refused) {
				text = roomName + " TV · not reachable (phone off home Wi-Fi, or TV unplugged)";
			}
			String finalText = text;
			dashboard.watcher.post(() -> {
				result.setText(finalText);
				status.setText(brief(finalText));
			});
		});
	}

	/**
	 * Throws IllegalArgumentException for an id not in KEYS, so every caller must pass a KEYS id.
	 */
	static String[] key(String id) {
		for (String[] key : KEYS) if (key[0].equals(id)) return key;
		throw new IllegalArgumentException(id);
	}

	/**
	 * The tv- ids and "box-input" have fixed names. Any other id goes through key() and must be in
	 * KEYS.
	 */
	static String name(String id) {
		switch (id) {
			case "tv-mute": return "TV mute";
			case "tv-power": return "TV power";
			case "tv-volup": return "TV volume up";
			case "box-input": return "Switch the TV to the box";
			case "tv-voldown": return "TV volume down";
			default: return key(id)[1];
		}
	}

	boolean proven(String id) {
		return RemoteCommands.proven(dashboard, id);
	}

	/**
	 * The wording is "the TV" for tv- ids and "the box" otherwise. Only one question is open at a
	 * time; a new one replaces asking.
	 */
	void ask(String id) {
		asking = id;
		question.setText("Did " + (id.startsWith("tv-") ? "the TV" : "the box") + " respond to " + name(id) + "?");
		confirm.setVisibility(View.VISIBLE);
	}

	View keyButton(String id) {
		String[] key = key(id);
		return button(key[1], 0, id, click -> press(key));
	}

	/**
	 * Holds "proven:<id>" and "failed:<id>" timestamps, "menu-proof" and "voice-ai".
	 */
	SharedPreferences proofs() {
		return dashboard.getSharedPreferences("atv-remote", Context.MODE_PRIVATE);
	}

	void refreshBox() {
		// Depends on build-time structure: the "box-pair" view and every KEYS view are ViewGroups
		// whose child 1 is the caption TextView. Those tags must also be unique on the page.
		boolean paired = AtvRemote.box.paired(dashboard);
		boxStatus.setText(paired ? "V6 box · paired with this phone"
			: "V6 box · not paired yet: tap Pair the box (phone on home Wi-Fi), then type the code the TV shows");
		((TextView) ((ViewGroup) page.findViewWithTag("box-pair")).getChildAt(1))
			.setText(paired ? "Pair again" : "Pair the box");
		List<String> provenKeys = new ArrayList<>();
		List<String> untested = new ArrayList<>();
		List<String> failed = new ArrayList<>();
		// Pad keys show no name, only a state word, while system keys append the state to their
		// name.
		for (String[] key : KEYS) {
			View view = page.findViewWithTag(key[0]);
			TextView caption = (TextView) ((ViewGroup) view).getChildAt(1);
			String provenAt = proofs().getString("proven:" + key[0], null);
			String failedAt = proofs().getString("failed:" + key[0], null);
			boolean pad = PAD.contains(key[0]);
			// Unpaired means every key is dimmed and unclickable. Paired means each is enabled,
			// captioned and counted as proven, failed or untested, and proven wins if both keys
			// exist.
			if (!paired) {
				disable(view);
				caption.setText(pad ? "" : key[1]);
			} else {
				view.setEnabled(true);
				view.setClickable(true);
				view.setAlpha(1f);
				if (provenAt != null) {
					caption.setText(pad ? "" : key[1]);
					provenKeys.add(key[1]);
				} else if (failedAt != null) {
					caption.setText(pad ? "didn't work" : key[1] + " · didn't work");
					failed.add(key[1]);
				} else {
					caption.setText(pad ? "test" : key[1] + " · test");
					untested.add(key[1]);
				}
			}
		}
		// Step 2 is ticked only when all KEYS are proven, currently 8 of 8.
		int provenCount = provenKeys.size();
		// Step 3 is ticked once openOnBox() has recorded a confirmed open.
		boolean menuProven = proofs().getString("menu-proof", null) != null;
		steps.setText("Set up the box remote once, from home Wi-Fi:\n"
			+ (paired ? "✓ 1. Box paired" : "1. Tap Pair the box, then type the code the TV shows") + "\n"
			+ (provenCount == KEYS.length ? "✓ 2. All box buttons tested"
				: "2. Press each box button once and answer Yes or No (" + provenCount + " of " + KEYS.length
					+ " proven" + (paired ? "" : ", after pairing") + ")") + "\n"
			+ (menuProven ? "✓ 3. An app opened from the VSeeBox menu"
				: "3. Tap an app in Heat apps and watch it open on the TV")
			+ "\nVoice uses only what is proven.");
		// Lists proven, untested and failed keys by name, leaving out empty groups.
		proof.setText(!paired ? "Box buttons go live after pairing and one live test each."
			: "Box test: " + (provenKeys.isEmpty() ? "nothing proven yet" : "proven " + String.join(", ", provenKeys))
				+ (untested.isEmpty() ? "" : " · first press tests: " + String.join(", ", untested))
				+ (failed.isEmpty() ? "" : " · didn't work: " + String.join(", ", failed)));
		// The pairing state decides whether Heat tiles are enabled, so the sheet is redrawn.
		renderMenu();
	}

	/** Shows a timestamped pairing message and scrolls it into view. */
	void pairSay(String message) {
		// A US 12-hour stamp with seconds.
		String stamp = LocalTime.now().format(DateTimeFormatter.ofPattern("h:mm:ss a", Locale.US));
		String line = stamp + " · " + message;
		result.setText(line);
		pairResult.setText(line);
		pairResult.setVisibility(View.VISIBLE);
		// Posted so the view has its size. The rectangle reaches 140 dp below it, so the code row
		// under it also scrolls into view.
		pairResult.post(() -> pairResult.requestRectangleOnScreen(
			new Rect(0, 0, pairResult.getWidth(), pairResult.getHeight() + dp(140)), false));
	}
	/**
	 * Runs on the worker thread. A null address means finding the box failed; otherwise the
	 * failure came when starting pairing. Only full success shows, clears and focuses the code
	 * field.
	 */
	void pairStart() {
		pairSay("Step 1 of 3: looking for the box on home Wi-Fi…");
		io.execute(() -> {
			String text;
			boolean showCode = false;
			String address = null;
			try {
				// The intermediate step message is posted as soon as the box is found, before the
				// slower pairing request.
				address = AtvRemote.box.find(dashboard);
				dashboard.watcher.post(() -> pairSay("Step 2 of 3: found the box. Asking it to put a code on the TV…"));
				AtvRemote.box.pairStart(dashboard, address);
				text = "Step 3 of 3: the box accepted. The TV (on the box's input) "
					+ "now shows a 6-character code. Type it here and tap Pair while it is still on the TV.";
				showCode = true;
			} catch (Exception refused) {
				text = address == null ? "Stopped at step 1 (finding the box): " + plain(refused, "the box didn't answer on home Wi-Fi")
					: "Stopped at step 2: the box didn't start pairing: " + plain(refused, "it didn't answer");
			}
			String finalText = text;
			boolean showField = showCode;
			dashboard.watcher.post(() -> {
				pairSay(finalText);
				codeRow.setVisibility(showField ? View.VISIBLE : View.GONE);
				if (showField) { code.setText(""); code.requestFocus(); }
			});
		});
	}
	/**
	 * The code is read on the UI thread before the job runs. A failed pairing leaves the code row
	 * open for another try.
	 */
	void pairFinish() {
		String entered = code.getText().toString();
		pairSay("Pairing…");
		io.execute(() -> {
			String text;
			boolean paired = false;
			try {
				AtvRemote.box.pairFinish(dashboard, entered);
				paired = true;
				text = "✓ Paired with the box. Each box button now needs one live test: press it and say whether the TV responded.";
				// A failed handoff still counts as paired; it only adds a note.
				try { BoxLan.handoff(dashboard); }
				catch (Exception directUnavailable) {
					text += "\nThe box's menu isn't reachable yet.";
				}
			} catch (Exception refused) {
				text = "Not paired: " + plain(refused, "the box didn't answer");
			}
			String finalText = text;
			boolean ok = paired;
			dashboard.watcher.post(() -> {
				pairSay(finalText);
				// On success the code row is hidden, box captions are refreshed and the menu is
				// fetched.
				if (ok) { codeRow.setVisibility(View.GONE); refreshBox(); loadMenu(); }
			});
		});
	}

	/**
	 * Ignored while unpaired. Unpaired keys are also disabled by refreshBox().
	 */
	void press(String[] key) {
		if (!AtvRemote.box.paired(dashboard)) return;
		result.setText("Sending " + key[1] + " to the box…");
		io.execute(() -> {
			String text;
			boolean needsProof = false;
			try {
				AtvRemote.box.key(dashboard, Integer.parseInt(key[2]));
				// Every successful press of an unproven key asks again, including keys marked
				// failed; that is how a retest happens. A failed send never asks.
				boolean known = proofs().getString("proven:" + key[0], null) != null;
				needsProof = !known;
				text = known ? "✓ " + key[1] + " sent to the box" : key[1] + " sent. Watch the TV:";
			} catch (Exception refused) {
				needsProof = false;
				text = "The box didn't take " + key[1] + ": " + plain(refused, "box not reachable");
			}
			String finalText = text;
			boolean askProof = needsProof;
			dashboard.watcher.post(() -> {
				result.setText(finalText);
				if (askProof) ask(key[0]);
			});
		});
	}

	/**
	 * Stores an ISO timestamp under "proven:" or "failed:" and removes the opposite key, so an
	 * answered key is never both.
	 */
	void answer(boolean worked) {
		String id = asking;
		if (id == null) return;
		String name = name(id);
		String at = OffsetDateTime.now().toString();
		proofs().edit()
			.remove((worked ? "failed:" : "proven:") + id)
			.putString((worked ? "proven:" : "failed:") + id, at).apply();
		confirm.setVisibility(View.GONE);
		asking = null;
		result.setText(worked
			? "✓ " + name + " proven" + (id.startsWith("tv-") ? "" : " on the box") + ": voice can use it now"
			: name + " marked as not working; press it again to retest");
		refreshBox();
	}

	/**
	 * Unpaired means no fetch; the cached menu is just redrawn.
	 */
	void loadMenu() {
		if (!AtvRemote.box.paired(dashboard)) {
			renderMenu();
			return;
		}
		io.execute(() -> {
			JSONObject fetched = null;
			String error;
			try {
				fetched = BoxLan.menu(dashboard);
				error = null;
			} catch (Exception refused) {
				error = plain(refused, "box not reachable");
			}
			JSONObject finalMenu = fetched;
			String finalError = error;
			dashboard.watcher.post(() -> {
				// A failed fetch keeps the old menu. The note is added after renderMenu() cleared
				// the notes, so it stays visible.
				if (finalMenu != null) menu = finalMenu;
				renderMenu();
				if (finalError != null) {
					addNote("VSeeBox menu: " + finalError
						+ (menu != null ? "; showing the last one it sent." : "."));
					status.setText(menu != null ? "Box not reachable · last menu shown" : "Box not reachable");
				}
			});
		});
	}

	/**
	 * Clears the notes, adds at most one hint (no menu yet, or not paired), then redraws the
	 * sheet.
	 */
	void renderMenu() {
		if (heatList == null) return;
		if (menuNote != null) menuNote.setText("");
		if (menu == null)
			addNote("The VSeeBox menu comes straight from the box: pair the box (TV 0.20 or later on the box) and it appears here.");
		else if (!AtvRemote.box.paired(dashboard))
			addNote("Pair the box to open these on the TV from here.");
		renderHeat();
	}

	/** The theme's drawable for a slot, else the skin's image for a front_ slot. */
	Drawable figure(String slot) {
		// A resource named "<theme>_<slot>" wins. Next, for front_ slots, comes the theme image
		// named by the rest of the slot ("front_bank" looks up "bank"). Otherwise the result is
		// null.
		String theme = ThemeSelection.get(dashboard);
		int identifier = dashboard.getResources().getIdentifier(theme + "_" + slot, "drawable", dashboard.getPackageName());
		if (identifier != 0) return dashboard.getDrawable(identifier);
		if (slot.startsWith("front_")) {
			Bitmap bitmap = ThemeStore.load(dashboard).image(slot.substring(6));
			if (bitmap != null) return new BitmapDrawable(dashboard.getResources(), bitmap);
		}
		return null;
	}

	/**
	 * Unmapped packages pass a null figure, so tile() falls back to a letter.
	 */
	View appTile(String group, String name, String packageName, boolean enabled) {
		String slot = APP_SLOTS.get(packageName);
		View entry = tile(slot == null ? null : figure(slot), name, "app:" + group + ":" + packageName,
			enabled ? (view -> openOnBox(name, packageName)) : null);
		if (!enabled) disable(entry);
		return entry;
	}

	/**
	 * "packers" tiles are 160 dp wide and width/1.4634147 tall; others are 124 dp squares. Both
	 * are capped by heatCap during renderHeat. At density 2, 320 px wide gives 219 px tall.
	 */
	View ballTile(Drawable figure, String name, String tag, View.OnClickListener action, String theme) {
		boolean packers = "packers".equals(theme);
		int width = dp(packers ? 160 : 124);
		if (heatCap > 0) width = Math.min(width, heatCap);
		int height = packers ? Math.round(width / 1.4634147f) : width;
		LinearLayout out = new LinearLayout(dashboard);
		out.setGravity(Gravity.CENTER);
		out.setTag(tag);
		out.setContentDescription(name);
		FrameLayout disc = new FrameLayout(dashboard);
		disc.setTag("tile-ball");
		disc.setBackgroundResource(ThemeSpheres.square(theme));
		// Figure size and offsets are fractions of height, so a tile shrunk by heatCap keeps its
		// layout.
		int figureSize = Math.round(height * (packers ? .32f : .46f));
		ImageView picture = new ImageView(dashboard);
		picture.setTag("tile-figure");
		picture.setImageDrawable(figure);
		picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
		FrameLayout.LayoutParams figurePlacement = new FrameLayout.LayoutParams(figureSize, figureSize,
			Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		figurePlacement.topMargin = Math.round(height * (packers ? .28f : .13f));
		disc.addView(picture, figurePlacement);
		TextView plaque = new TextView(dashboard);
		plaque.setTag("tile-plaque");
		plaque.setText(name);
		plaque.setTextSize(packers ? 10 : 11.5f);
		plaque.setTextColor(INK);
		plaque.setTypeface(Typeface.DEFAULT_BOLD);
		plaque.setGravity(Gravity.CENTER);
		plaque.setSingleLine(true);
		plaque.setBackgroundResource(packers ? R.drawable.label_plaque_packers_small : ThemeSpheres.plaque(theme));
		FrameLayout.LayoutParams plaquePlacement = new FrameLayout.LayoutParams(-2, -2,
			Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		// The plaque sits a fraction of the height above the bottom, trimmed by a fixed dp. For
		// packers at 219 px and density 2: min(59.1, 85.4 − 40) = 45 px.
		plaquePlacement.bottomMargin = Math.round(packers
			? Math.min(.27f * height, height * .39f - dp(20))
			: Math.min(.25f * height, height * .4f - dp(24)));
		disc.addView(plaque, plaquePlacement);
		out.addView(disc, new LinearLayout.LayoutParams(width, height));
		if (action != null) {
			out.setClickable(true);
			out.setFocusable(true);
			out.setOnClickListener(action);
			out.setForeground(new RippleDrawable(ColorStateList.valueOf(0x55FFF1D8), null, null));
		}
		return out;
	}

	/**
	 * Glass gives a text-only tile. A theme in ThemeSpheres.BACKED with a figure gives a ball
	 * tile. Otherwise the tile is a 92 dp figure, or the first letter, above an upper-case caption
	 * in the trim colour.
	 */
	View tile(Drawable figure, String name, String tag, View.OnClickListener action) {
		if (GlassLook.on(dashboard)) {
			TextView out = label(name, 14);
			out.setTag(tag);
			out.setContentDescription(name);
			out.setGravity(Gravity.CENTER);
			out.setTextColor(GlassLook.INK);
			out.setMinHeight(dp(72));
			out.setPadding(dp(12), dp(8), dp(12), dp(8));
			out.setBackground(GlassLook.remoteKey(dashboard, Glass.BLUE, 16));
			if (action != null) {
				out.setClickable(true);
				out.setFocusable(true);
				out.setOnClickListener(action);
				out.setForeground(ripple());
			}
			return out;
		}
		String theme = ThemeSelection.get(dashboard);
		if (figure != null && ThemeSpheres.BACKED.contains(theme)) return ballTile(figure, name, tag, action, theme);
		LinearLayout out = new LinearLayout(dashboard);
		out.setOrientation(LinearLayout.VERTICAL);
		out.setGravity(Gravity.CENTER_HORIZONTAL);
		out.setTag(tag);
		out.setContentDescription(name);
		if (figure != null) {
			ImageView picture = new ImageView(dashboard);
			picture.setImageDrawable(figure);
			picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
			out.addView(picture, new LinearLayout.LayoutParams(dp(92), dp(92)));
		} else {
			TextView letter = label(name.isEmpty() ? "?" : name.substring(0, 1), 40);
			letter.setTextColor(trim);
			letter.setGravity(Gravity.CENTER);
			letter.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
			out.addView(letter, new LinearLayout.LayoutParams(dp(92), dp(92)));
		}
		TextView caption = label(name.toUpperCase(Locale.ROOT), 13);
		caption.setTypeface(null, Typeface.BOLD);
		caption.setTextColor(trim);
		caption.setGravity(Gravity.CENTER);
		caption.setMaxLines(2);
		out.addView(caption, new LinearLayout.LayoutParams(-1, -2));
		if (action != null) {
			out.setClickable(true);
			out.setFocusable(true);
			out.setOnClickListener(action);
			out.setForeground(new RippleDrawable(ColorStateList.valueOf(0x55FFF1D8), null, null));
		}
		return out;
	}

	/**
	 * Appends on a new line, so several notes stack up until renderMenu() clears them.
	 */
	void addNote(String note) {
		if (menuNote == null) return;
		CharSequence text = menuNote.getText();
		menuNote.setText(text.length() != 0 ? text + "\n" + note : note);
	}

	/** Launches an app on the box, then polls the box until it reports opening it. */
	void openOnBox(String name, String packageName) {
		result.setText("Opening " + name + " on the box…");
		io.execute(() -> {
			// The "at" of the box's last report before launching, left empty if unreadable. A
			// later report counts only if its package matches and its "at" differs.
			String before = "";
			try {
				before = BoxLan.relayed(dashboard).optString("at");
			} catch (Exception unknown) {
				// No earlier report; any report counts as new.
			}
			String failure;
			try {
				// The launch link comes from the current menu, so it uses whatever menu is held at
				// tap time.
				AtvRemote.box.launch(dashboard, BoxLan.link(menu, packageName));
				failure = null;
			} catch (Exception refused) {
				failure = "The box didn't take it: " + plain(refused, "box not reachable");
			}
			if (failure != null) {
				String finalFailure = failure;
				dashboard.watcher.post(() -> result.setText(finalFailure));
				return;
			}
			String waiting = "Sent " + name + " to the box; waiting for the box to confirm…";
			dashboard.watcher.post(() -> result.setText(waiting));
			// Polls after 1.2 s, 2.5 s and 4 s, about 7.7 s in all. A read error just moves on to
			// the next pause, and an interrupt ends the job without a message.
			for (int wait : CONFIRM_WAITS) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException stopped) {
					return;
				}
				try {
					JSONObject relayed = BoxLan.relayed(dashboard);
					if (packageName.equals(relayed.optString("package")) && !relayed.optString("at").equals(before)) {
						boolean opened = relayed.optBoolean("opened");
						String at = relayed.optString("at");
						// Only a confirmed open is recorded under "menu-proof", which ticks step 3
						// in refreshBox().
						if (opened)
							proofs().edit().putString("menu-proof", name + " (" + packageName + ") opened on the box at " + at)
								.apply();
						String text = opened
							? "✓ " + name + " opened on the box (the box confirmed it, " + clock(at) + ")"
							: "The box refused to open " + name + " (not installed there?)";
						dashboard.watcher.post(() -> {
							result.setText(text);
							refreshBox();
						});
						return;
					}
				} catch (Exception notYet) {
					// Try again after the next pause.
				}
			}
			dashboard.watcher.post(() -> result.setText("Sent " + name
				+ " to the box, but the box hasn't confirmed it. Watch the TV, then tap Refresh."));
		});
	}

	/** The chosen voice: Kit, built-in, or an allowed app's package. */
	String ai() {
		String choice = proofs().getString("voice-ai", KIT);
		// An app choice no longer allowed reads as Kit, but the stored value is left as it is.
		if (!KIT.equals(choice) && !BUILTIN.equals(choice) && !RemoteCommandActivity.allowed(dashboard).contains(choice))
			return KIT;
		return choice;
	}

	boolean app(String choice) {
		return !KIT.equals(choice) && !BUILTIN.equals(choice);
	}

	String appName(String packageName) {
		// Falls back to the package name when the app isn't installed.
		try {
			return String.valueOf(dashboard.getPackageManager()
				.getApplicationLabel(dashboard.getPackageManager().getApplicationInfo(packageName, 0)));
		} catch (Exception missing) {
			return packageName;
		}
	}

	void aiLabel(TextView view) {
		String choice = ai();
		view.setText("Voice: "
			+ (KIT.equals(choice) ? "Kit" : BUILTIN.equals(choice) ? "Built-in (no AI)" : appName(choice))
			+ " ▾");
	}

	void pickAi() {
		List<String> choices = new ArrayList<>();
		choices.add(KIT);
		choices.add(BUILTIN);
		// The cycle order is Kit, Built-in, then allowed apps in sorted order. ai() always returns
		// a member, so indexOf is never −1; with two apps, the last one wraps to index 0, which is
		// Kit.
		choices.addAll(new TreeSet<>(RemoteCommandActivity.allowed(dashboard)));
		String next = choices.get((choices.indexOf(ai()) + 1) % choices.size());
		proofs().edit().putString("voice-ai", next).apply();
		aiLabel(page.findViewWithTag("ai-pick"));
		result.setText(KIT.equals(next) ? "TALK goes to Kit: Kit runs the commands you tested and answers out loud."
			: BUILTIN.equals(next)
				? "TALK uses the built-in voice (no AI, no spoken replies, works offline)."
					+ (choices.size() == 2 ? " An AI app appears here after you allow it once to use the remote." : "")
				: "TALK opens " + appName(next) + "; it runs the remote through the commands you allowed and tested.");
	}

	void listen() {
		String choice = ai();
		if (app(choice)) {
			// An app choice launches that app. If it has no launch intent or won't start, a note
			// is shown and the built-in recognizer runs instead.
			Intent launch = dashboard.getPackageManager().getLaunchIntentForPackage(choice);
			if (launch != null) {
				try {
					dashboard.startActivity(launch);
					result.setText("Talking through " + appName(choice) + ": it uses the remote's tested commands.");
					return;
				} catch (RuntimeException notStarted) {
					// Falls back to the built-in voice below.
				}
			}
			result.setText(appName(choice) + " can't be opened; using the built-in voice.");
		}
		// The platform speech-recognition intent with a free-form model; the result reaches
		// heard().
		Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH")
			.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form")
			.putExtra("android.speech.extra.PROMPT", "Tell the TV what to do");
		try {
			dashboard.startActivityForResult(intent, VOICE_REQUEST);
		} catch (ActivityNotFoundException missing) {
			result.setText("This phone has no speech service. Turn on Google voice typing, or use the buttons.");
		}
	}

	/** Result of the speech recognizer started by listen(). */
	void heard(int resultCode, Intent data) {
		// Only the first, top-ranked hypothesis is used.
		ArrayList<String> said = data == null ? null : data.getStringArrayListExtra("android.speech.extra.RESULTS");
		if (resultCode == Activity.RESULT_OK && said != null && !said.isEmpty()) {
			runVoice(said.get(0));
			return;
		}
		result.setText("Didn't hear anything. Tap Voice and talk.");
	}

	void runVoice(String spoken) {
		// Kit prefixes the heard line and speaks replies; other choices only show text.
		boolean kit = KIT.equals(ai());
		heard.setText((kit ? "Kit heard: “" : "Heard: “") + spoken + "”");
		heard.setVisibility(View.VISIBLE);
		// An empty plan means nothing was understood, so a hint is shown, and spoken under Kit.
		List plan = VoiceAgent.plan(spoken, RemoteCommands.apps(dashboard));
		if (plan.isEmpty()) {
			result.setText("That isn't a command I have. Try “volume up”, “switch to the box”, “open HeatVod” or “go home”.");
			if (kit) say(result.getText());
			return;
		}
		result.setText("On it…");
		io.execute(() -> {
			String reply = String.join("\n", RemoteCommands.execute(dashboard, plan));
			// The command run may change the chosen TV, so the page adopts it on the UI thread and
			// checks the new TV.
			int chosen = RemoteCommands.room(dashboard);
			dashboard.watcher.post(() -> {
				result.setText(reply);
				if (kit) say(reply);
				if (chosen != room) {
					room = chosen;
					markRooms();
					check();
				}
			});
		});
	}

	/** Speaks a reply, holding it until the speech engine is ready. */
	void say(CharSequence text) {
		// The check mark is stripped before speaking, and empty text is skipped.
		String spoken = text.toString().replace("✓", "").trim();
		if (spoken.isEmpty()) return;
		// The first call creates the engine and parks its text, which the init callback speaks if
		// setup succeeds.
		if (tts == null) {
			unsaid = spoken;
			tts = new TextToSpeech(dashboard, state -> {
				ttsReady = state == TextToSpeech.SUCCESS;
				if (ttsReady && unsaid != null) {
					tts.speak(unsaid, TextToSpeech.QUEUE_FLUSH, null, KIT);
					unsaid = null;
				}
			});
			return;
		}
		// QUEUE_FLUSH makes each new reply cut off any speech still playing.
		if (ttsReady) {
			tts.speak(spoken, TextToSpeech.QUEUE_FLUSH, null, KIT);
			return;
		}
		// While the engine is starting, a newer reply replaces the parked one, so only the latest
		// is spoken.
		unsaid = spoken;
	}

	/** Short human part of an error message; addresses, ports and exception names fall back. */
	static String plain(Exception error, String fallback) {
		String message = error == null ? null : error.getMessage();
		if (message != null) {
			// Cuts at the first " (" after the start; "Box said no (code 3)" becomes "Box said
			// no".
			int cut = message.indexOf(" (");
			String text = (cut > 0 ? message.substring(0, cut) : message).trim();
			// Text with a dotted number triple, a port, a millisecond count, an exception name or
			// a socket error word returns the fallback; "timed out after 3000 ms" does too.
			if (!text.isEmpty()
				&& !text.matches("(?s).*(\\d+\\.\\d+\\.\\d+|[Pp]ort \\d|\\d+ ?ms\\b|Exception|failed to connect|ECONN|errno|timed out|/\\d).*"))
				return text;
		}
		return fallback;
	}

	/**
	 * Text face for button() labels; only power and mute use an icon().
	 */
	static String glyph(String name) {
		switch (name) {
			case "Power": case "Box power": return "⏻";
			case "Vol +": return "+";
			case "Vol −": return "−";
			case "Up": return "▲";
			case "Down": return "▼";
			case "Left": return "◀";
			case "Right": return "▶";
			case "Back": return "↩";
			case "Show the box": return "▶";
			case "OK": return "OK";
			case "Mute": return "Ø";
			case "Pair the box": return "⇄";
			// Any other name, such as "Box Home", shows this symbol.
			default: return "⌂";
		}
	}
	/**
	 * 0 means there is no icon, and button() draws glyph() instead.
	 */
	static int icon(String name) {
		switch (name) {
			case "Power": case "Box power": return android.R.drawable.ic_lock_power_off;
			case "Mute": return android.R.drawable.ic_lock_silent_mode;
			default: return 0;
		}
	}

	/**
	 * Dp to pixels, rounded: 14 dp at density 2.625 gives 37 px.
	 */
	int dp(float dips) {
		return Math.round(dips * dashboard.getResources().getDisplayMetrics().density);
	}

	/** One column normally; two side by side only on a wide landscape screen. */
	Boolean twoColumns;
	/**
	 * Does nothing when the width class is unchanged. It is called from OneScreen.onMeasure before
	 * the column is measured, so the new params apply in that same pass.
	 */
	void arrange(boolean wide) {
		if (Boolean.valueOf(wide).equals(twoColumns)) return;
		twoColumns = wide;
		outer.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		outer.setGravity(wide ? Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL);
		for (LinearLayout column : new LinearLayout[]{colA, colB}) {
			LinearLayout.LayoutParams placement = (LinearLayout.LayoutParams) column.getLayoutParams();
			placement.width = wide ? 0 : -1;
			placement.weight = wide ? 1 : 0;
			placement.setMargins(wide ? dp(10) : 0, 0, wide ? dp(10) : 0, 0);
		}
	}

	/** Centers the remote and shrinks the whole subtree when the display is too short. */
	final class OneScreen extends FrameLayout {
		float scale = 1;
		int childW;
		OneScreen(Context context) { super(context); }
		/**
		 * The column is measured at an exact width with unlimited height, and scale is how far it
		 * must shrink to fit, capped at 1.
		 */
		@Override protected void onMeasure(int width, int height) {
			int availableWidth = MeasureSpec.getSize(width);
			int availableHeight = MeasureSpec.getSize(height);
			setMeasuredDimension(availableWidth, availableHeight);
			View column = getChildAt(0);
			if (column == null) return;
			// Wide means over 900 dp and landscape.
			boolean wide = availableWidth > dp(900) && availableWidth > availableHeight;
			arrange(wide);
			int preferred = dp(wide ? 1060 : 560);
			childW = availableWidth > dp(wide ? 900 : 640)
				? Math.min(preferred, availableWidth) : availableWidth;
			column.measure(MeasureSpec.makeMeasureSpec(childW, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			// Example: at 400×700 dp, a 1000-tall column gives scale 0.7.
			scale = Math.min(1, availableHeight / (float) Math.max(1, column.getMeasuredHeight()));
			if (scale < 1) {
				// A column that has to shrink is widened to availableWidth/scale (at most
				// preferred) and measured again, because shrinking narrows it too. Continuing the
				// example: width min(560, 571) = 560, re-measured at 850 tall, scale =
				// min(400/560, 700/850) ≈ 0.714.
				childW = Math.min(preferred, (int) (availableWidth / scale));
				column.measure(MeasureSpec.makeMeasureSpec(childW, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				scale = Math.min(Math.min(1, availableWidth / (float) childW),
					availableHeight / (float) Math.max(1, column.getMeasuredHeight()));
			}
		}
		/**
		 * The column is laid out at its unscaled size and scaled about its top centre, so its
		 * scaled top stays at y.
		 */
		@Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			View column = getChildAt(0);
			if (column == null) return;
			int x = (getWidth() - childW) / 2;
			// Centred vertically by the scaled height, but never above the top edge.
			int y = Math.max(0, Math.round((getHeight() - column.getMeasuredHeight() * scale) / 2));
			column.layout(x, y, x + childW, y + column.getMeasuredHeight());
			column.setPivotX(childW / 2f);
			column.setPivotY(0);
			column.setScaleX(scale);
			column.setScaleY(scale);
		}
	}

	/**
	 * Narrow screens pass the parent's width through untouched.
	 */
	static final class Capped extends LinearLayout {
		final int limit;
		Capped(Context context) { this(context, 560); }
		Capped(Context context, int maximumDp) { super(context); limit = maximumDp; }
		@Override protected void onMeasure(int width, int height) {
			float density = getResources().getDisplayMetrics().density;
			int screen = MeasureSpec.getSize(width);
			// Only wider than 640 dp is the column capped at its limit.
			if (screen > Math.round(640 * density))
				width = MeasureSpec.makeMeasureSpec(Math.min(screen, Math.round(limit * density)),
					MeasureSpec.EXACTLY);
			super.onMeasure(width, height);
		}
	}

	/** Builds the hidden settings sheet and returns the column to fill. */
	LinearLayout sheetColumn() {
		// A full-page overlay, hidden and touch-absorbing, that back() and the Close pill dismiss.
		settings = new FrameLayout(dashboard);
		settings.setTag("remote-settings-sheet");
		settings.setVisibility(View.GONE);
		settings.setClickable(true);
		settings.setBackgroundColor(0xE6080B12);
		settings.setElevation(dp(16));
		ScrollView scroll = new ScrollView(dashboard);
		LinearLayout sheet = new Capped(dashboard);
		sheet.setOrientation(LinearLayout.VERTICAL);
		sheet.setGravity(Gravity.CENTER_HORIZONTAL);
		sheet.setPadding(dp(18), dp(14), dp(18), dp(24));
		// brewers uses fixed translucent blues, other themes use sheetTones(body), and Glass
		// replaces the backing with a steel panel.
		GradientDrawable backing = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
			brewersBlue ? new int[]{0xF51E3860, 0xF5152948, 0xF80B1830} : sheetTones(body));
		backing.setCornerRadius(dp(18));
		backing.setStroke(dp(2), trim);
		sheet.setBackground(GlassLook.on(dashboard) ? GlassLook.panel(dashboard, Glass.STEEL, 18) : backing);
		LinearLayout titleRow = row();
		TextView title = section("REMOTE SETTINGS");
		title.setPadding(0, dp(6), 0, dp(6));
		titleRow.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
		TextView close = pill("Close");
		close.setTag("settings-close");
		close.setContentDescription("Close settings");
		close.setOnClickListener(click -> showSettings(false));
		titleRow.addView(close, new LinearLayout.LayoutParams(dp(96), dp(42)));
		sheet.addView(titleRow, new LinearLayout.LayoutParams(-1, -2));
		FrameLayout.LayoutParams placement = new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_HORIZONTAL);
		placement.setMargins(dp(10), dp(10), dp(10), dp(10));
		scroll.addView(sheet, placement);
		settings.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
		page.addView(settings, new FrameLayout.LayoutParams(-1, -1));
		return sheet;
	}

	/** Two translucent darker stops of the body colour for the settings sheet. */
	static int[] sheetTones(int body) {
		// Example for body 0xFF8E1B1B: top is 0xF2440C0C and bottom is 0xF6220606.
		int top = 0xF2000000 | (shade(body, .48f) & 0x00FFFFFF);
		int bottom = 0xF6000000 | (shade(body, .24f) & 0x00FFFFFF);
		return new int[]{top, bottom};
	}

	void showSettings(boolean visible) {
		if (settings != null) settings.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	/**
	 * Closes the Heat sheet first, then settings. Returns false when neither is open.
	 */
	boolean back() {
		if (heat != null && heat.getVisibility() == View.VISIBLE) { showHeat(false); return true; }
		if (settings != null && settings.getVisibility() == View.VISIBLE) { showSettings(false); return true; }
		return false;
	}

	View gearButton() {
		ImageView gear = new ImageView(dashboard);
		gear.setTag("remote-settings");
		gear.setContentDescription("Remote settings");
		gear.setImageResource(R.drawable.ic_remote_gear);
		gear.setColorFilter(glassInk());
		gear.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		gear.setPadding(dp(9), dp(9), dp(9), dp(9));
		// 1000 is the radius that glass() treats as round in Glass, where it passes 0 to
		// GlassLook.remoteKey.
		gear.setBackground(glass(1000));
		gear.setElevation(dp(4));
		gear.setClickable(true);
		gear.setFocusable(true);
		gear.setOnClickListener(click -> showSettings(true));
		gear.setForeground(new RippleDrawable(ColorStateList.valueOf(0x55FFF1D8), null, null));
		return gear;
	}

	/** The HH:mm after the 'T' of an ISO timestamp, else the text unchanged. */
	static String clock(String value) {
		// Needs at least five characters after the 'T'; "T12:34:56" gives "12:34".
		int marker = value.indexOf('T');
		if (marker >= 0 && value.length() >= marker + 6) return value.substring(marker + 1, marker + 6);
		return value;
	}

	/**
	 * Every child of rooms must be a TextView pill. The selected one gets bold INK text and a blue
	 * key or full sheen; the rest get steel or a 0.45 sheen and dimmer text.
	 */
	void markRooms() {
		for (int index = 0; index < rooms.getChildCount(); index++) {
			TextView button = (TextView) rooms.getChildAt(index);
			button.setSelected(index == room);
			button.setAlpha(1f);
			button.setBackground(GlassLook.on(dashboard)
				? GlassLook.remoteKey(dashboard, index == room ? Glass.BLUE : Glass.STEEL, 22)
				: ball(22).sheen(index == room ? 1f : .45f));
			button.setTextColor(index == room ? INK : 0xB8FFF1D8);
			button.setTypeface(null, index == room ? Typeface.BOLD : Typeface.NORMAL);
		}
	}

	/**
	 * Dims a view and stops its clicks; refreshBox() undoes this when the box is paired.
	 */
	void disable(View item) {
		item.setEnabled(false);
		item.setClickable(false);
		item.setAlpha(.45f);
	}

	/**
	 * The base text view; section(), pill() and most labels start from it.
	 */
	TextView label(String text, float sp) {
		TextView out = new TextView(dashboard);
		out.setText(text);
		out.setTextSize(sp);
		out.setTextColor(INK);
		// Keeps text readable over the backdrop.
		out.setShadowLayer(8, 0, 1, SHADOW);
		out.setPadding(0, dp(4), 0, dp(4));
		return out;
	}

	TextView section(String text) {
		TextView out = label(text, 19);
		out.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
		out.setTextColor(trim);
		out.setLetterSpacing(.06f);
		out.setGravity(Gravity.CENTER);
		out.setPadding(0, dp(18), 0, dp(6));
		return out;
	}

	TextView pill(String text) {
		TextView out = label(text, 16);
		out.setGravity(Gravity.CENTER);
		out.setBackground(glass(22));
		return out;
	}

	/**
	 * A themed ball drawable from body and trim, with its radius converted from dp.
	 */
	BallGlass ball(float dips) {
		return BallGlass.forTheme(ThemeSelection.get(dashboard), body, trim, dp(dips),
			dashboard.getResources().getDisplayMetrics().density);
	}

	/**
	 * In Glass the radius is passed on, except that 1000 or more becomes 0. Otherwise a ball of
	 * that dp radius is used.
	 */
	Drawable glass(float radius) {
		if (GlassLook.on(dashboard)) return GlassLook.remoteKey(
			dashboard, Glass.BLUE, radius >= 1000 ? 0 : radius);
		return ball(radius);
	}
	/**
	 * The label colour: fixed in Glass, else the ball drawable's label colour.
	 */
	int glassInk() {
		return GlassLook.on(dashboard) ? GlassLook.INK : ball(0).label();
	}

	/**
	 * A clickable glass card with ripple and elevation; power and volume use it.
	 */
	LinearLayout card(String tag, String description) {
		LinearLayout out = new LinearLayout(dashboard);
		out.setOrientation(LinearLayout.VERTICAL);
		out.setGravity(Gravity.CENTER);
		out.setTag(tag);
		out.setContentDescription(description);
		out.setBackground(glass(22));
		out.setForeground(ripple());
		out.setClickable(true);
		out.setFocusable(true);
		out.setElevation(dp(6));
		out.setPadding(dp(8), dp(8), dp(8), dp(8));
		return out;
	}

	TextView cardLabel(String text) {
		TextView out = new TextView(dashboard);
		out.setText(text);
		out.setTextSize(20);
		out.setTextColor(glassInk());
		out.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
		out.setGravity(Gravity.CENTER);
		out.setShadowLayer(6, 0, 2, 0xCC000000);
		out.setLetterSpacing(.04f);
		return out;
	}

	ImageView icon(int drawable, int size) {
		ImageView out = new ImageView(dashboard);
		out.setImageResource(drawable);
		out.setColorFilter(glassInk());
		out.setScaleType(ImageView.ScaleType.FIT_CENTER);
		out.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
		return out;
	}

	TextView chip(String text, String tag, String spoken, View.OnClickListener action) {
		TextView out = new TextView(dashboard);
		out.setText(text);
		// Multi-character text such as "MUTE" uses 13 sp, and single symbols use 24 sp.
		out.setTextSize(text.length() > 1 ? 13 : 24);
		out.setTypeface(null, Typeface.BOLD);
		// Outside Glass the text is a dark shade of the body colour (a fixed blue for brewers),
		// set on a trim-coloured raised face.
		out.setTextColor(GlassLook.on(dashboard) ? GlassLook.INK
			: shade(brewersBlue ? 0xFF1C3D6E : body, .45f));
		out.setGravity(Gravity.CENTER);
		out.setTag(tag);
		out.setContentDescription(spoken);
		out.setBackground(raised(trim, 12));
		out.setForeground(ripple());
		out.setClickable(true);
		out.setFocusable(true);
		out.setOnClickListener(action);
		return out;
	}

	/**
	 * Equal-weight chips with small gaps, filling the volume card's width.
	 */
	LinearLayout.LayoutParams chipLp() {
		LinearLayout.LayoutParams out = new LinearLayout.LayoutParams(0, dp(40), 1);
		out.setMargins(dp(2), dp(6), dp(2), 0);
		return out;
	}

	/**
	 * The round D-pad backing drawn behind the arrows.
	 */
	Drawable ring() {
		if (GlassLook.on(dashboard)) return GlassLook.key(dashboard, Glass.BLUE, 0f);
		return ball(1000).sheen(.55f);
	}

	/**
	 * Only OK gets its own round background; the arrows sit on the ring. A tap calls press() with
	 * this key's KEYS row.
	 */
	View padKey(String id, String symbol) {
		String[] key = key(id);
		LinearLayout out = new LinearLayout(dashboard);
		out.setOrientation(LinearLayout.VERTICAL);
		out.setGravity(Gravity.CENTER);
		out.setTag(id);
		out.setContentDescription(key[1]);
		TextView arrow = new TextView(dashboard);
		arrow.setText(symbol);
		arrow.setTextColor(glassInk());
		arrow.setShadowLayer(dp(2), 0, dp(1), 0xCC000000);
		arrow.setTextSize(id.equals("box-ok") ? 24 : 26);
		arrow.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
		arrow.setGravity(Gravity.CENTER);
		out.addView(arrow);
		TextView name = new TextView(dashboard);
		// Filled in by refreshBox() with the key's test state.
		name.setTextSize(10);
		name.setTextColor(INK);
		name.setGravity(Gravity.CENTER);
		out.addView(name);
		if (id.equals("box-ok")) out.setBackground(glass(1000));
		out.setForeground(new RippleDrawable(ColorStateList.valueOf(0x55FFF1D8), null, null));
		out.setClickable(true);
		out.setFocusable(true);
		out.setOnClickListener(click -> press(key));
		return out;
	}

	LinearLayout row() {
		LinearLayout out = new LinearLayout(dashboard);
		out.setGravity(Gravity.CENTER);
		return out;
	}

	View button(String text, int color, String tag, View.OnClickListener action) {
		LinearLayout out = new LinearLayout(dashboard);
		out.setOrientation(LinearLayout.VERTICAL);
		out.setGravity(Gravity.CENTER_HORIZONTAL);
		out.setTag(tag);
		out.setContentDescription(text);
		View face;
		// Power and mute use an icon, and everything else a glyph. The caption is child 1, which
		// refreshBox() relies on for "box-pair".
		int resource = icon(text);
		if (resource != 0) {
			ImageView picture = new ImageView(dashboard);
			picture.setImageResource(resource);
			picture.setColorFilter(glassInk());
			picture.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			picture.setPadding(dp(16), dp(16), dp(16), dp(16));
			face = picture;
		} else {
			TextView glyph = label(glyph(text), 24);
			glyph.setTextColor(glassInk());
			glyph.setGravity(Gravity.CENTER);
			face = glyph;
		}
		face.setBackground(glass(18));
		face.setElevation(dp(4));
		out.addView(face, new LinearLayout.LayoutParams(dp(68), dp(68)));
		TextView name = label(text, 13);
		name.setGravity(Gravity.CENTER);
		out.addView(name, new LinearLayout.LayoutParams(-2, -2));
		if (action != null) {
			out.setClickable(true);
			out.setFocusable(true);
			out.setOnClickListener(action);
			out.setForeground(new RippleDrawable(ColorStateList.valueOf(0x55FFF1D8), null, null));
		}
		// The button carries its own weight-1 params, so a row that adds it without params splits
		// its width evenly.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
		params.setMargins(dp(4), dp(6), dp(4), dp(6));
		out.setLayoutParams(params);
		return out;
	}

	/**
	 * The white mask keeps the ripple inside the view's bounds.
	 */
	Drawable ripple() {
		return new RippleDrawable(ColorStateList.valueOf(0x55FFF1D8), null, new ColorDrawable(Color.WHITE));
	}

	/**
	 * Glass uses a plain key. Otherwise three layers: a trim bevel, the colour gradient inset 3
	 * dp, and a sheen inset a further dp.
	 */
	Drawable raised(int color, float radius) {
		if (GlassLook.on(dashboard)) return GlassLook.remoteKey(dashboard, Glass.BLUE, radius);
		float corner = dp(radius);
		// The bevel runs from lighter to darker trim, top-left to bottom-right.
		GradientDrawable outside = new GradientDrawable(
			GradientDrawable.Orientation.TL_BR, new int[]{shade(trim, 1.25f), trim, shade(trim, .55f)});
		outside.setCornerRadius(corner);
		GradientDrawable inside = new GradientDrawable(
			GradientDrawable.Orientation.TOP_BOTTOM, brewersBlue && color == body
			? new int[]{BALL_LIGHT, BALL_BODY, BALL_SHADOW}
			: new int[]{shade(color, 1.35f), color, shade(color, .55f)});
		inside.setCornerRadius(corner - dp(3));
		inside.setStroke(dp(1), shade(trim, .45f));
		GradientDrawable sheen = new GradientDrawable(
			GradientDrawable.Orientation.TOP_BOTTOM, brewersBlue && color == body
			? new int[]{0x08FFFFFF, 0x00FFFFFF, 0x00FFFFFF, 0}
			: new int[]{0x55FFFFFF, 0x14FFFFFF, 0x00FFFFFF, 0});
		sheen.setCornerRadius(corner - dp(4));
		LayerDrawable out = new LayerDrawable(new Drawable[]{outside, inside, sheen});
		// Insets let the bevel show as a 3 dp rim around the inner layers.
		int rim = dp(3);
		out.setLayerInset(1, rim, rim, rim, rim);
		out.setLayerInset(2, dp(1) + rim, rim + dp(1), rim + dp(1), rim + dp(1));
		return out;
	}

	/**
	 * Items fill rows of `columns` equal-weight cells; an empty list adds nothing.
	 */
	void grid(LinearLayout target, List<View> items, int columns) {
		LinearLayout current = null;
		for (int index = 0; index < items.size(); index++) {
			if (index % columns == 0) {
				current = row();
				target.addView(current, new LinearLayout.LayoutParams(-1, -2));
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
			params.setMargins(dp(9), dp(9), dp(9), dp(9));
			current.addView(items.get(index), params);
		}
		// The last row is padded with empty weight-1 spacers so its cells match the others; 8
		// items in 3 columns get one spacer.
		if (current != null) {
			for (int index = current.getChildCount(); index < columns; index++) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(10), 1);
				params.setMargins(dp(9), 0, dp(9), 0);
				current.addView(new View(dashboard), params);
			}
		}
	}

	/**
	 * The header is keyed on size, and heatCap depends on width, so both are redone.
	 */
	void resize() {
		chrome();
		renderMenu();
	}
	/**
	 * Recorded even without a panel, so a later build() starts the panel resumed.
	 */
	void resume() {
		eyesResumed = true;
		if (eyes != null) {
			eyes.resumed(true);
			eyes.visible(dashboard.pager.page == FullscreenDashboard.REMOTE);
		}
	}
	void pause() {
		eyesResumed = false;
		if (eyes != null) eyes.resumed(false);
	}
	/**
	 * The eyes panel counts as visible only while pager page 3 is showing.
	 */
	void visibilityChanged() {
		if (eyes != null) eyes.visible(dashboard.pager.page == FullscreenDashboard.REMOTE);
	}
	/**
	 * tts is cleared, so a later say() would create a new engine.
	 */
	void destroy() {
		if (eyes != null) eyes.destroy();
		if (tts != null) tts.shutdown();
		tts = null;
	}

	/** First clause of a message, at most 64 characters, for the status line. */
	static String brief(String sentence) {
		String text = sentence.trim();
		int first = text.length();
		// The earliest boundary after position 0 wins; "Not paired: the box didn't answer" becomes
		// "Not paired".
		for (String boundary : new String[]{". ", ": ", " (", "\n"}) {
			int found = text.indexOf(boundary);
			if (found > 0 && found < first) first = found;
		}
		text = text.substring(0, first).trim();
		if (text.endsWith(".") || text.endsWith(":")) text = text.substring(0, text.length() - 1);
		// Over 64 characters keeps 63 and adds an ellipsis.
		return text.length() > 64 ? text.substring(0, 63) + "…" : text;
	}
}
