/*
 * Exercises the engine calls that report device, network, storage and account details to Lua, plus
 * the string, file, SMS and auth helpers beside them. Each test drives one call through the
 * inherited call helper, then reads the lines the host recorded with dict or result, so every
 * assertion is about what Lua would be handed. Robolectric shadows change the connection, storage
 * state, Wi-Fi level and telephony signal between calls to show each answer following the device.
 * The nested provider lets the SMS and contact tests feed fixed rows to whatever the game queries.
 */
package com.lanveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.lanveria.common.LanveriaApp;
import com.lanveria.util.SecurityUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiManager;

public class DeviceCallsTest extends LuaTest {
	/**
	 * The MAC every id-reporting call is expected to return, as machineId and deviceId here and in
	 * the web page data of the screen tests.
	 */
	private static final String MAC = "02:1a:11:f0:5c:27";

	/** A content provider answering every query with the rows a test gives it. */
	public static class Rows extends ContentProvider {
		/**
		 * Static so a test can set the rows after the provider is built; query hands back this
		 * same cursor each time, so its read position carries over between queries until a test
		 * rewinds it.
		 */
		static MatrixCursor rows;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return rows;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Sets the info both as the active network and as the entry for its own type, so the game sees
	 * it whichever way it asks ConnectivityManager.
	 */
	private void network(NetworkInfo info) {
		ConnectivityManager cm = (ConnectivityManager) host.game.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(info);
		shadowOf(cm).setNetworkInfo(info.getType(), info);
	}

	@Test
	public void machineIdIsTheWifiMacForBothCalls() {
		// Both calls answer with the same one-key JSON, each under its own event name.
		assertEquals("{\"machineId\":\"" + MAC + "\"}", result(call("getMachineId", null), "getMachineId"));
		assertEquals("{\"machineId\":\"" + MAC + "\"}", result(call("sendSmsByGetNewPW", null), "sendSmsByGetNewPW"));
	}

	@Test
	public void phoneInfoCarriesChannelAndSignedIds() throws Exception {
		// phoneInfo arrives as a JSON string inside the systemInfo dictionary and is parsed so
		// each field can be checked by name.
		JSONObject info = new JSONObject(dict(call("getPhoneInfo", null), "systemInfo", "phoneInfo"));
		assertEquals(MAC, info.getString("machineId"));
		assertEquals(MAC, info.getString("deviceId"));
		assertEquals("1001", info.getString("appid"));
		assertEquals("20", info.getString("channel_id"));
		assertEquals("tvbase", info.getString("channel_key"));
		assertEquals(1, info.getInt("networkType"));
		// Each signed field is the MD5 hex of the raw value followed by the APK signature; the
		// uuid is read back from the same reply because the test does not fix it.
		assertEquals(DigestUtils.md5Hex(MAC + SecurityUtil.getApkSign(host.game)), info.getString("signMacAddress"));
		assertEquals(DigestUtils.md5Hex(info.getString("uuid") + SecurityUtil.getApkSign(host.game)), info.getString("signUuid"));
	}

	@Test
	public void terminalInfoGoesToItsTable() {
		// One call fills several keys of TerminalInfoTable, so its lines are kept and searched
		// more than once.
		List<String> lines = call("initLocalInfoForLua", null);
		assertEquals("35", dict(lines, "TerminalInfoTable", "sdk_version"));
		assertEquals("1.0", dict(lines, "TerminalInfoTable", "app_version_name"));
		assertEquals("1", dict(lines, "TerminalInfoTable", "app_version_code"));
		assertEquals(MAC, dict(call("getLocalMacAddressForLua", null), "TerminalInfoTable", "mac"));
		assertEquals("1", dict(call("getNetWorkTypeForLua", null), "TerminalInfoTable", "network_type"));
	}

	@Test
	public void networkCallsFollowTheConnection() {
		// Before any change the host's network is connected Wi-Fi, so type, availability and TVNet
		// all read 1 while GetNetworkActivity reports 0.
		assertEquals("1", dict(call("getNetworkType", null), "networkType", "type"));
		assertEquals("1", dict(call("getNetWorkAvalible", null), "networkType", "avalible"));
		assertEquals("1", dict(call("GetNetworkAvailability", null), "TVNet", "TVNet"));
		assertEquals("{\"isActiveNetwork\":0}", result(call("GetNetworkActivity", null), "GetNetworkActivity"));

		// A disconnected Wi-Fi entry turns the first three answers to 0 and GetNetworkActivity to
		// 1.
		network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.DISCONNECTED));
		assertEquals("0", dict(call("getNetworkType", null), "networkType", "type"));
		assertEquals("0", dict(call("getNetWorkAvalible", null), "networkType", "avalible"));
		assertEquals("0", dict(call("GetNetworkAvailability", null), "TVNet", "TVNet"));
		assertEquals("{\"isActiveNetwork\":1}", result(call("GetNetworkActivity", null), "GetNetworkActivity"));
	}

	@Test
	public void mobileNetworkTypeIsItsGeneration() {
		// Each pair is a mobile subtype and the generation getNetworkType must report for it, e.g.
		// LTE gives 4.
		int[][] cases = { { TelephonyManager.NETWORK_TYPE_EDGE, 2 }, { TelephonyManager.NETWORK_TYPE_UMTS, 3 },
				{ TelephonyManager.NETWORK_TYPE_LTE, 4 } };
		for (int[] c : cases) {
			network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, c[0], true,
					NetworkInfo.State.CONNECTED));
			assertEquals(String.valueOf(c[1]), dict(call("getNetworkType", null), "networkType", "type"));
		}
	}

	@Test
	public void metaDataTimeAndFirstOpen() {
		// isFirstOpen answers 0 on its first call and 1 afterwards, so the two asserts must stay
		// in this order.
		assertEquals("texas-tv-umeng", dict(call("getMetaData", null), "LuaCallEvent", "getMetaData"));
		// The time comes as 24-hour HH:mm; the pattern limits hours to 00..23 and minutes to
		// 00..59.
		assertTrue(dict(call("getSystemTime", null), "TVTime", "TVTime").matches("([01]\\d|2[0-3]):[0-5]\\d"));
		assertEquals("0", dict(call("isFirstOpen", null), "TVFistOpen", "TVFistOpen"));
		assertEquals("1", dict(call("isFirstOpen", null), "TVFistOpen", "TVFistOpen"));
	}

	@Test
	public void sdCardStateFollowsTheMount() {
		List<String> lines = call("getSDCardStateForLua", null);
		// A mounted card reports state 1 and the game's image path; isSDCardAvailable writes its
		// flag and only then calls back Lua.
		assertEquals("1", dict(lines, "TVSDCardInfo", "TVSDCardState"));
		assertEquals(host.game.getImagePath(), dict(lines, "TVSDCardPath", "TVSDCardPath"));
		lines = call("isSDCardAvailable", null);
		assertEquals(Arrays.asList("lua dict_set_int sdCardAvailableResult isAvailable 1", "lua call_lua isSDCardAvailable"), lines);

		// Read-only storage is not counted as available: the state becomes 2 and isAvailable 0.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertEquals("2", dict(call("getSDCardStateForLua", null), "TVSDCardInfo", "TVSDCardState"));
		assertEquals("0", dict(call("isSDCardAvailable", null), "sdCardAvailableResult", "isAvailable"));
	}

	@Test
	public void batteryAndMemory() throws Exception {
		assertEquals("{\"Level\":80}", result(call("GetBatteryLevel", null), "GetBatteryLevel"));
		JSONObject memory = new JSONObject(result(call("getMemory", null), "getMemory"));
		assertTrue(memory.getInt("totalMem") > 0);
		assertTrue(memory.has("availMem"));
	}

	@Test
	public void signalStrengthIsALevelFromWifiOrElseTheSim() {
		// With Wi-Fi on, the level comes from Wi-Fi; the shadow's default gives 3.
		assertEquals("{\"signalStrength\":3}", result(call("getSignalStrength", null), "getSignalStrength"));
		// the device rates a weak RSSI at a third of the scale
		ShadowWifiManager.setSignalLevelInPercent(1 / 3f);
		// The broadcast makes the game re-read the level after the shadow's percentage changed; a
		// third of the scale maps to level 1.
		host.game.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -90));
		assertEquals("{\"signalStrength\":1}", result(call("getSignalStrength", null), "getSignalStrength"));

		((WifiManager) host.game.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		// Once Wi-Fi is disabled, the answer comes from the SIM's signal instead.
		TelephonyManager tm = (TelephonyManager) host.game.getSystemService(Context.TELEPHONY_SERVICE);
		// -63 dBm: level 2 of 0..3
		shadowOf(tm).setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(-63, 0, 0),
				new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr()));
		assertEquals("{\"signalStrength\":2}", result(call("getSignalStrength", null), "getSignalStrength"));
	}

	@Test
	public void deviceShakeVibratesHalfASecond() {
		// The vibration pattern is no delay, then 500 ms on.
		assertShows(call("DeviceShake", null), "device vibrated [0, 500]");
	}

	@Test
	public void compressedTextComesBackUnchanged() throws Exception {
		// Mixed CJK and ASCII text checks that the round trip keeps multi-byte characters intact.
		String text = "德州扑克 Texas Hold'em 全下";
		JSONObject zipped = new JSONObject(dict(call("compressString", new JSONObject().put("content", text).toString()),
				"compressInfo", "zipedString"));
		assertEquals(1, zipped.getInt("flag"));
		// The compressed result is fed back as the content of unCompressString; flag 1 on both
		// legs marks success.
		JSONObject unzipped = new JSONObject(dict(call("unCompressString", new JSONObject().put("content", zipped.getString("result"))
				.toString()), "compressInfo", "unZipedString"));
		assertEquals(1, unzipped.getInt("flag"));
		assertEquals(text, unzipped.getString("result"));
	}

	@Test
	public void compressWithBrokenParameterGivesFlagZeroAndTheInput() throws Exception {
		// A parameter that is not JSON gives flag 0 and echoes the raw input as the result.
		JSONObject reply = new JSONObject(dict(call("compressString", "not json"), "compressInfo", "zipedString"));
		assertEquals(0, reply.getInt("flag"));
		assertEquals("not json", reply.getString("result"));
	}

	@Test
	public void substringCutsAtTheLengthAndSaysWhetherItCoveredAll() {
		// The length flag is 1 only when the cut covers the whole string: "abcdef" at 3 gives
		// "abc" and 0, while "abc" at 5 gives "abc" and 1.
		List<String> lines = call("substringToLua", "{\"lua_str\":\"abcdef\",\"lua_str_len\":3}");
		assertEquals("abc", dict(lines, "substringToLua", "substringToLua_result"));
		assertEquals("0", dict(lines, "substringToLua", "substringToLua_result_len"));
		lines = call("substringToLua", "{\"lua_str\":\"abc\",\"lua_str_len\":5}");
		assertEquals("abc", dict(lines, "substringToLua", "substringToLua_result"));
		assertEquals("1", dict(lines, "substringToLua", "substringToLua_result_len"));
	}

	@Test
	public void convert2utfTurnsEscapesIntoCharacters() {
		assertEquals("德州 poker \\uZZ9 \\u12", dict(call("convert2utf", "\\u5fb7\\u5dde poker \\uZZ9 \\u12"), "TVUTF", "TVUTF"));
	}

	@Test
	public void fileChecksAnswerByPath() throws Exception {
		File file = new File(host.game.getFilesDir(), "save.dat");
		file.createNewFile();
		assertEquals("1", dict(call("isCanReadFile", file.getPath()), "LuaEventCall", "isCanReadFile"));
		assertEquals("1", dict(call("isCanWriteFile", file.getPath()), "LuaEventCall", "isCanWriteFile"));
		// An existing file answers 1 to both checks; a missing file reads as 0 but writes as 1
		// because its folder exists, while a path beneath that missing file writes as 0.
		File missing = new File(host.game.getFilesDir(), "new.dat");
		assertEquals("0", dict(call("isCanReadFile", missing.getPath()), "LuaEventCall", "isCanReadFile"));
		assertEquals("1", dict(call("isCanWriteFile", missing.getPath()), "LuaEventCall", "isCanWriteFile"));
		assertEquals("0", dict(call("isCanWriteFile", missing.getPath() + "/no/x"), "LuaEventCall", "isCanWriteFile"));
	}

	@Test
	public void openBrowserStartsAViewOfTheUrl() {
		assertShows(call("openBrowser", "{\"url\":\"http://texas.example/news\"}"),
				"screen started android.intent.action.VIEW http://texas.example/news");
	}

	@Test
	public void smsObserverHandsTheGamesCodeToLua() {
		Robolectric.buildContentProvider(Rows.class).create("sms");
		Rows.rows = new MatrixCursor(new String[] { "body" });
		Rows.rows.addRow(new Object[] { "【示例网络】您的验证码是482913，5分钟内有效" });
		Uri inbox = Uri.parse("content://sms/inbox");
		// Registering answers nothing at once; the code from the message body reaches Lua only
		// after a change notification, on the next wait.
		assertTrue(call("registerSmsObserver", null).isEmpty());
		host.game.getContentResolver().notifyChange(inbox, null);
		assertEquals(Arrays.asList("lua dict_set_string smsResult number 482913", "lua call_lua onSmsResponse"), host.run("wait 0"));

		call("unRegisterSmsObserver", null);
		// Rewinding the shared cursor makes the row readable again, so silence after the two
		// notifications comes from unregistering, not from a spent cursor.
		Rows.rows.moveToPosition(-1);
		host.game.getContentResolver().notifyChange(inbox, null);
		host.game.getContentResolver().notifyChange(inbox, null);
		assertTrue(host.run("wait 0").isEmpty());
	}

	@Test
	public void openRandomGuestTurnsOnRandomMacIds() {
		call("openRandomGuest", null);
		// The static debug flag is expected to be set by the call itself.
		assertTrue(LanveriaApp.isDebug);
	}

	@Test
	public void contactsComeAsNameAndPhone() {
		Robolectric.buildContentProvider(Rows.class).create("com.android.contacts");
		Rows.rows = new MatrixCursor(new String[] { "display_name", "data1" });
		Rows.rows.addRow(new Object[] { "张三", "13800000000" });
		// One contacts row becomes one object with name and phone inside a JSON array.
		assertEquals("[{\"name\":\"张三\",\"phone\":\"13800000000\"}]", result(call("getContacts", null), "getContacts"));
	}

	@Test
	public void registerSmsReportsSentFailedAndBadParameters() throws Exception {
		List<String> lines = call("sendSmsByRegister", "{\"toPhone\":\"10690000\",\"smsContext\":\"REG 1234\"}");
		assertShows(lines, "device sent text to 10690000: REG 1234");
		// A sent message is reported with an empty result string.
		assertEquals("", result(lines, "sendSmsByRegister"));

		// A radio-off send result makes the call back carry no result, which results reads as
		// null.
		host.smsResult = SmsManager.RESULT_ERROR_RADIO_OFF;
		assertNull(result(call("sendSmsByRegister", "{\"toPhone\":\"10690000\",\"smsContext\":\"REG 1234\"}"), "sendSmsByRegister"));

		// A missing smsContext or an empty toPhone also ends without a result.
		assertNull(result(call("sendSmsByRegister", "{\"toPhone\":\"10690000\"}"), "sendSmsByRegister"));
		assertNull(result(call("sendSmsByRegister", "{\"toPhone\":\"\",\"smsContext\":\"REG 1234\"}"), "sendSmsByRegister"));
	}

	@Test
	public void authHeadCarriesTheTexasChannel() throws Exception {
		JSONObject head = new JSONObject(result(call("GetAuthHead", "{\"api\":3,\"key\":\"texas\",\"mid\":42}"), "GetAuthHead"));
		assertEquals(1001, head.getInt("appid"));
		assertEquals("tvbase", head.getString("appkey"));
		assertEquals("1.0.0", head.getString("version"));
		// The head is four &-joined fields: 2.0.0, a hex field, a Base64 field and a 32-hex
		// digest; the head itself is the failure message.
		assertTrue(head.getString("head"), head.getString("head").matches("2\\.0\\.0&[0-9a-f]+&[A-Za-z0-9+/=]+&[0-9a-f]{32}"));
		// another user's head is made for that user: its digest differs
		JSONObject other = new JSONObject(result(call("GetAuthHead", "{\"api\":3,\"key\":\"texas\",\"mid\":43}"), "GetAuthHead"));
		// The greedy .*& strips everything up to the last &, leaving just the digest to compare.
		assertNotEquals(head.getString("head").replaceAll(".*&", ""), other.getString("head").replaceAll(".*&", ""));
	}
}
