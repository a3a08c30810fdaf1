/*
 * Checks that MessageActivity shows the msg extra in its msg view and finishes only when the isok
 * button is clicked.
 */
package com.mivavex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

	@Test
	public void showsTheMessageAndClosesOnOk() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class)
				.putExtra("msg", "新题库上线");
		// setup runs create, start and resume, so the layout exists before findViewById.
		MessageActivity activity = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
		assertEquals("新题库上线", ((TextView) activity.findViewById(R.id.msg)).getText().toString());
		// Checking isFinishing before the click shows that the finish comes from the button.
		assertFalse(activity.isFinishing());
		activity.findViewById(R.id.isok).performClick();
		assertTrue(activity.isFinishing());
	}
}
