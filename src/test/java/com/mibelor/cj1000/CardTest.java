/*
 * Robolectric tests of the ID, magnetic, IC and PSAM card screens. Each test gives the peripheral
 * a card (or none), triggers a read through a button or an activity method, and checks the text
 * shown. Button-click tests wait until the result view is non-empty before asserting. The direct
 * calls iccardArqc and writeiccard are checked right away, and the toast tests wait for the
 * expected text. Tests that leave the card unset, or set userCancels, exercise the timeout, cancel
 * and missing-card paths.
 */
package com.mibelor.cj1000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.mibelor.bean.MagCardInfo;
import com.mibelor.hbnx.bean.ErrorCode;
import com.mibelor.hbnx.impl.iMateInfo;
import com.mibelor.standin.Peripheral;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ID, magnetic, IC and PSAM cards. */
@RunWith(RobolectricTestRunner.class)
public class CardTest extends PeripheralTestBase {

	private Peripheral.IdCard idCard() {
		Peripheral.IdCard card = new Peripheral.IdCard();
		card.name = "王小明";
		// Sex code 2 must display as 女, and nation code 02 as 蒙古, the second entry of ParseSFZ's
		// NATIONS table.
		card.sexCode = "2";
		card.nationCode = "02";
		card.birthday = "19900102";
		card.address = "北京市东城区长安街1号";
		card.idNumber = "11010119900102002X";
		card.issuer = "北京市公安局东城分局";
		card.validFrom = "20200101";
		card.validTo = "20400101";
		return card;
	}

	@Test
	public void idCardShowsHolderAndPhoto() {
		peripheral.idCard = idCard();
		connect();
		activity.findViewById(R.id.bt_idcard).performClick();
		waitFor(() -> !text(R.id.tv_idcard_id).isEmpty());
		assertEquals("11010119900102002X", text(R.id.tv_idcard_id));
		assertEquals("王小明", text(R.id.tv_idcard_name));
		assertEquals("女", text(R.id.tv_idcard_sex));
		assertEquals("蒙古", text(R.id.tv_idcard_nation));
		// The birthday view adds the 生日： prefix in front of the card's eight digits.
		assertEquals("生日：19900102", text(R.id.tv_idcard_birthday));
		// One view holds both the address and the validity range, joined by a newline, 有效期 and --.
		assertEquals("北京市东城区长安街1号\n有效期20200101--20400101", text(R.id.tv_idcard_address));
		Bitmap photo = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_idcard)).getDrawable()).getBitmap();
		// 102 by 126 is the photo size ParseSFZ converts the WLT data to, so the decoded bitmap
		// must match it.
		assertEquals(102, photo.getWidth());
		assertEquals(126, photo.getHeight());
	}

	@Test
	public void idCardWithoutCardShowsFailure() {
		// No card is set, so the ID view carries the failure text and the birthday view stays
		// empty.
		connect();
		activity.findViewById(R.id.bt_idcard).performClick();
		waitFor(() -> !text(R.id.tv_idcard_id).isEmpty());
		assertEquals("读卡失败", text(R.id.tv_idcard_id));
		assertEquals("", text(R.id.tv_idcard_birthday));
	}

	/** What iMateInfo reports of a read that timed out is its ErrorCode, for each kind of card. */
	@Test
	public void imateReadsThatTimeOutReportTimeoutStatus() throws InterruptedException {
		// Each operation gets a fresh Answers and iMateInfo, so one read's status cannot carry
		// into the next.
		for (iMateInfo.Operate read : new iMateInfo.Operate[] { iMateInfo.Operate.READ_IDENTITY,
				iMateInfo.Operate.READ_IC_CARD, iMateInfo.Operate.READ_MAGNETISM }) {
			Answers answers = new Answers();
			iMateInfo imate = new iMateInfo(activity, read, answers);
			// A short 300 timeout with no card set lets each read run out quickly.
			imate.settimeOut(300);
			imate.startImate();
			// The operation name is the assertion message, so a failure names which read did not
			// report HBEC_TIMEOUT.
			assertEquals(read.name(), ErrorCode.HBEC_TIMEOUT, answers.next().getString(iMateInfo.STATUS));
		}
	}

	@Test
	public void idCardTestToastsName() {
		peripheral.idCard = idCard();
		// Called directly with null rather than through a button; the toast must contain the
		// holder's name.
		activity.idCardTest(null);
		waitForToast("王小明");
	}

	private Peripheral.MagCard magCard() {
		Peripheral.MagCard card = new Peripheral.MagCard();
		card.track1 = "B6222021234567890123^WANG/XIAOMING^4912101";
		card.track2 = "6222021234567890123=49121200000000000";
		card.track3 = "996222021234567890123=1561560000000000000003000000114000049120=000000000000=000000000000=000000";
		return card;
	}

	@Test
	public void magCardShowsNumberAndTracks() {
		peripheral.magCard = magCard();
		connect();
		activity.findViewById(R.id.bt_magcard).performClick();
		waitFor(() -> !text(R.id.tv_magcard_id).isEmpty());
		// The card number is track 2 up to '=', and it shares one view with track 1, which is
		// shown unchanged.
		assertEquals("卡号：6222021234567890123 一磁道：B6222021234567890123^WANG/XIAOMING^4912101",
				text(R.id.tv_magcard_id));
		// The '=' separators of tracks 2 and 3 appear as 'D' in the display.
		assertEquals("二磁道：6222021234567890123D49121200000000000", text(R.id.tv_magcard_track2));
		assertEquals("三磁道：996222021234567890123D1561560000000000000003000000114000049120D000000000000D000000000000D000000",
				text(R.id.tv_magcard_track3));
	}

	@Test
	public void magCardCancelledByUser() {
		// The peripheral reports a user cancel, which must show as 失败：取消读卡.
		peripheral.userCancels = true;
		connect();
		activity.findViewById(R.id.bt_magcard).performClick();
		waitFor(() -> !text(R.id.tv_magcard_id).isEmpty());
		assertEquals("失败：取消读卡", text(R.id.tv_magcard_id));
	}

	@Test
	public void magCardWithoutSwipeTimesOut() {
		connect();
		// Called directly with 300; with no card swiped, the result must carry -1005 and 读取超时, the
		// same pair ParseSFZ uses for a timeout.
		MagCardInfo info = service.readMAGCard(300);
		assertEquals("-1005", info.getCode());
		assertEquals("读取超时", info.getResultMsg());
	}

	@Test
	public void magCardTestToastsNumber() {
		peripheral.magCard = magCard();
		activity.magCardTest(null);
		waitForToast("6222021234567890123");
	}

	private Peripheral.IcCard icCard(boolean contactless) {
		Peripheral.IcCard card = new Peripheral.IcCard();
		card.contactless = contactless;
		card.cardNo = "6217231105000876203";
		card.holderName = "王小明";
		// This track 2 already uses D as its separator and ends in F, so the displayed number must
		// still come out as the 19 digits.
		card.track2 = "6217231105000876203D49122200000000000F";
		card.expiry = "491231";
		card.sequence = "001";
		return card;
	}

	@Test
	public void icCardContactAndContactless() {
		peripheral.icCard = icCard(false);
		connect();
		activity.findViewById(R.id.bt_iccard).performClick();
		waitFor(() -> !text(R.id.tv_iccard_id).isEmpty());
		assertEquals("卡号：6217231105000876203", text(R.id.tv_iccard_id));

		peripheral.icCard = icCard(true);
		// The second button reads the contactless card set just before, and must show the same
		// number.
		activity.findViewById(R.id.bt_iccard_feijie).performClick();
		waitFor(() -> !text(R.id.tv_iccard_id).isEmpty());
		assertEquals("卡号：6217231105000876203", text(R.id.tv_iccard_id));
	}

	@Test
	public void icCardMissingFromSlot() {
		// Only a contactless card is present, so the first button's read must fail with 未放置银行卡.
		peripheral.icCard = icCard(true);
		connect();
		activity.findViewById(R.id.bt_iccard).performClick();
		waitFor(() -> !text(R.id.tv_iccard_id).isEmpty());
		assertEquals("失败：未放置银行卡", text(R.id.tv_iccard_id));
	}

	@Test
	public void icCardTestToastsNumber() {
		peripheral.icCard = icCard(true);
		activity.icCardTest(null);
		waitForToast("6217231105000876203");
	}

	@Test
	public void arqcCoversTheTransaction() {
		peripheral.icCard = icCard(false);
		connect();
		// Asserted immediately after the call, without waitFor.
		activity.iccardArqc(null);
		String reply = text(R.id.tv_iccard_id);
		// Today's date in yyMMdd is built at run time, since the expected reply embeds it.
		String today = new SimpleDateFormat("yyMMdd").format(new Date());
		// The fixed hex fragments must appear in this order, while the varying parts are matched
		// by [0-9A-F]{16} and .*.
		assertTrue(reply, reply.matches("success;9F2608[0-9A-F]{16}9F2701809F36020001.*9A03" + today
				+ "9C01609F0206000000000000.*"));
	}

	@Test
	public void writeCardShowsTcAndScriptResult() {
		peripheral.icCard = icCard(false);
		connect();
		activity.writeiccard(null);
		// Three parts separated by ';': success, 16 hex digits matched by pattern, and a fixed
		// tail.
		assertTrue(text(R.id.tv_iccard_id), text(R.id.tv_iccard_id).matches("success;[0-9A-F]{16};2000065491"));
	}

	@Test
	public void writeCardWithoutCardShowsError() {
		connect();
		activity.writeiccard(null);
		// With no card, the view holds only 32 rather than a success reply.
		assertEquals("32", text(R.id.tv_iccard_id));
	}

	@Test
	public void psamPowersOnOnlyWith9000() {
		connect();
		activity.findViewById(R.id.bt_psamcard).performClick();
		waitFor(() -> !text(R.id.tv_psamcard_id).isEmpty());
		assertEquals("上电成功！", text(R.id.tv_psamcard_id));

		// Any status other than 9000 must count as a failed power-on; 6A82 is used here as one
		// such value.
		peripheral.psamStatus = "6A82";
		activity.findViewById(R.id.bt_psamcard).performClick();
		waitFor(() -> !text(R.id.tv_psamcard_id).isEmpty());
		assertEquals("上电失败！", text(R.id.tv_psamcard_id));
	}
}
