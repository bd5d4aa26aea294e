/*
 * Checks two text rules under Robolectric, which supplies the Context for resources: face codes in
 * a string become image spans, and a message time becomes a label relative to the current time.
 */
package com.rentedex.uc.ui.chat;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.rentedex.uc.R;
import com.rentedex.uc.commmon.DateUtil;
import com.rentedex.uc.commmon.ExpressionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** The rules the chat rows rest on: faces in text, and the words of the time labels. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void facesAreFoundByTheirWholeCode() {
		// Expected spans: "[5_10]" covers 0 to 6, "[wx]" 6 to 10, "[5_1]" 11 to 16, with "好" at 10
		// in between; "[abc]" and "[5_33]" get no span, and the characters themselves stay
		// unchanged.
		SpannableString s = ExpressionUtil.getSpannable(context, "[5_10][wx]好[5_1][abc][5_33]", 1, 25);
		ImageSpan[] spans = s.getSpans(0, s.length(), ImageSpan.class);
		assertEquals(3, spans.length);
		int[][] at = { { 0, 6 }, { 6, 10 }, { 11, 16 } };
		for (int i = 0; i < 3; i++) {
			assertEquals(at[i][0], s.getSpanStart(spans[i]));
			assertEquals(at[i][1], s.getSpanEnd(spans[i]));
		}
		assertEquals("[5_10][wx]好[5_1][abc][5_33]", s.toString());
	}

	@Test
	public void timeLabelWords() {
		String[] days = context.getResources().getStringArray(R.array.uc_date_day);
		Date now = DateUtil.parseDateFormat("2024-05-10 12:00", "yyyy-MM-dd HH:mm"); // a Friday
		// Same day gives the time only; one and two days back give the yesterday and day-before
		// words; four and five days back give the weekday name from uc_date_day; seven days back
		// gives month and day; another year gives the full date.
		String[][] cases = { { "2024-05-10 08:05", "08:05" }, { "2024-05-09 23:59", "昨天 23:59" },
				{ "2024-05-08 07:00", "前天 07:00" }, { "2024-05-06 09:30", "星期一 09:30" },
				{ "2024-05-05 09:30", "星期日 09:30" }, { "2024-05-03 10:00", "05-03 10:00" },
				{ "2023-12-31 10:00", "2023-12-31 10:00" } };
		for (String[] c : cases) {
			String label = DateUtil.getDateFotSample(now, DateUtil.parseDateFormat(c[0], "yyyy-MM-dd HH:mm"));
			assertEquals(c[1], DateUtil.replacDateForSample(label, days));
		}
	}
}
