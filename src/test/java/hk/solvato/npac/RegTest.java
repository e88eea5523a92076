/*
 * Runs the registration form from login's register button through to the member_reg request. open
 * waits until the main group button has a click listener, the sign that the categories have
 * loaded. pick drives the NumberPicker dialog for a main or sub group. submit fills every field
 * with valid values except the password confirmation, which the caller passes so that the same
 * path can also produce a mismatch.
 */
package hk.solvato.npac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import hk.solvato.npac.member.LoginActivity;
import hk.solvato.npac.member.RegActivity;

public class RegTest extends AppTest {

	/** Opens the form from login's button; waits for the categories. */
	private RegActivity open() {
		start(LoginActivity.class).findViewById(R.id.btnReg).performClick();
		Intent intent = nextStarted();
		assertEquals(RegActivity.class.getName(), intent.getComponent().getClassName());
		RegActivity reg = start(RegActivity.class, intent);
		waitFor(() -> reg.findViewById(R.id.btnMainGroup).hasOnClickListeners());
		return reg;
	}

	/** Picks the named row in a category picker; returns the names it offered. */
	private List<String> pick(RegActivity reg, int button, String name) {
		reg.findViewById(button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		NumberPicker picker = dialog.findViewById(R.id.picker);
		// The picker's displayed values are the category names it offers, in the server's order.
		List<String> names = Arrays.asList(picker.getDisplayedValues());
		// indexOf returns -1 for a name that is not offered, so callers must pass one of the
		// listed names.
		picker.setValue(names.indexOf(name));
		dialog.findViewById(R.id.confirm).performClick();
		// Idling lets the confirmation's effects on the form finish before the next step.
		idle();
		return names;
	}

	/** Fills in a new member with password newpass1 and sub-category 5, and submits. */
	private void submit(RegActivity reg, String confirm) {
		String[] texts = {"yip@npac.org.hk", "newpass1", confirm, "Yip", "Ka Yan"};
		int[] fields = {R.id.ed_reg_acc, R.id.ed_reg_pwd, R.id.ed_reg_pwd_confirm, R.id.ed_name_1, R.id.ed_name_2};
		for (int i = 0; i < fields.length; i++) {
			((EditText) reg.findViewById(fields[i])).setText(texts[i]);
		}
		for (int box : new int[] {R.id.checkBox_reg_female, R.id.checkBox_reg_notification_yes, R.id.checkBox_reg_privacy_yes}) {
			((CheckBox) reg.findViewById(box)).setChecked(true);
		}
		// Choosing 事工 then 主日學 makes sub-category 5 the only chosen category.
		pick(reg, R.id.btnMainGroup, "事工");
		pick(reg, R.id.btnSubGroup, "主日學");
		reg.findViewById(R.id.btn_reg_submit).performClick();
	}

	@Test
	public void registeringSendsTheFormAndLeadsToLogin() {
		submit(open(), "newpass1");
		alertMessage();
		// The neutral button of the success dialog leads on to login.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		Map<String, List<String>> sent = server.lastParams("member_reg");
		assertEquals(List.of("yip@npac.org.hk"), sent.get("email"));
		assertEquals(List.of("newpass1"), sent.get("pwd"));
		// The female checkbox is sent as gender "f".
		assertEquals(List.of("f"), sent.get("gender"));
		assertEquals(List.of("5"), sent.get("member_cat[]"));
	}

	@Test
	public void theServersCategoriesFillThePickersAndAChosenOneCanBeRemoved() {
		RegActivity reg = open();
		// Picking a main group fills the sub picker with only that group's children.
		assertEquals(List.of("團契", "事工"), pick(reg, R.id.btnMainGroup, "團契"));
		assertEquals(List.of("青年團契", "職青團契", "長者團契"), pick(reg, R.id.btnSubGroup, "職青團契"));
		ListView list = rows(reg, R.id.groupSelected);
		assertEquals("團契", ((TextView) list.getChildAt(0).findViewById(R.id.mainGroup)).getText().toString());
		assertEquals("職青團契", ((TextView) list.getChildAt(0).findViewById(R.id.subGroup)).getText().toString());
		list.getChildAt(0).findViewById(R.id.btnRemoveGroup).performClick();
		// Removing the single chosen row empties the list.
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void eachWrongFieldIsNamed() {
		RegActivity reg = open();
		reg.findViewById(R.id.btn_reg_submit).performClick();
		// An empty submit names every failing field, in the order listed below, with no separator
		// between messages.
		String all = "";
		for (int error : new int[] {R.string.reg_acc_error, R.string.reg_pwd_error, R.string.reg_name_error, R.string.reg_sex_error,
				R.string.reg_notification_error, R.string.reg_privacy_error, R.string.selectsub}) {
			all += app.getString(error);
		}
		assertEquals(all, alertMessage());
		// With all fields valid but a confirmation of newpass2 against newpass1, only the
		// confirmation error remains.
		submit(reg, "newpass2");
		assertEquals(app.getString(R.string.reg_pwd_confirm_error), alertMessage());
		assertNull(server.lastParams("member_reg"));
	}

	@Test
	public void thePrivacyLinkOpensThePrivacyStatement() {
		open().findViewById(R.id.btn_reg_privacy).performClick();
		assertEquals(ChurchInfoDetailsActivity.class.getName(), nextStarted().getComponent().getClassName());
		// The privacy page is selected through Globalvar.church_info_pkey rather than through an
		// intent extra.
		assertEquals(Globalvar.PRIVACY_STATEMENT, Globalvar.church_info_pkey);
	}
}
