/*
 * Drives the FAQ screen, whose categories, questions and answers are all children of one layout,
 * where tapping a row shows or hides the rows below it. The helper shown reads only visible rows,
 * so each assertion is the page as a user sees it.
 */
package com.evdanex.skinny.skinny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdanex.skinny.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaqActivityTest {

    private LinearLayout rows;

    /** The rows shown, each as its text, in order. */
    private String shown() {
        // Each visible row's text is followed by '|', so a page with nothing visible gives an
        // empty string.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).getVisibility() == View.VISIBLE) {
                out.append(((TextView) rows.getChildAt(i).findViewById(R.id.text)).getText()).append('|');
            }
        }
        return out.toString();
    }

    @Test
    public void categoriesAndQuestionsOpenAndClose() {
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
        rows = faq.findViewById(R.id.faqList);
        // All 17 rows exist from the start and only their visibility changes, so the child indices
        // used below count hidden rows too.
        assertEquals(17, rows.getChildCount());
        // The first category starts open.
        assertEquals("Getting started|What is Fernway Perks?|View Demo|How do I unlock my phone?|Rewards|Help|", shown());

        // Child 1 is the first question; the first tap shows its answer and a second tap hides it
        // again.
        rows.getChildAt(1).performClick();
        assertEquals("Getting started|What is Fernway Perks?|Fernway Perks puts ads and content such as news, weather"
                + " and wallpapers on your lock screen. In return you collect free data or minutes on your Fernway"
                + " Telecom account.|View Demo|How do I unlock my phone?|Rewards|Help|", shown());
        rows.getChildAt(1).performClick();
        assertEquals("Getting started|What is Fernway Perks?|View Demo|How do I unlock my phone?|Rewards|Help|", shown());

        // Child 7 is the Rewards category; opening it closes Getting started, and a second tap
        // leaves only the three category titles.
        rows.getChildAt(7).performClick();
        assertEquals("Getting started|Rewards|When do I get my data or minutes?|Can I change between data and minutes?|Help|",
                shown());
        rows.getChildAt(7).performClick();
        assertEquals("Getting started|Rewards|Help|", shown());
    }

    @Test
    public void viewDemoOpensTheDemoEachTime() {
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
        rows = faq.findViewById(R.id.faqList);
        // Tapping twice checks that the row still starts the demo after the first start.
        for (int tap = 0; tap < 2; tap++) {
            rows.getChildAt(3).performClick();
            assertEquals(SkinnyDemoActivity.class.getName(),
                    shadowOf(faq).getNextStartedActivity().getComponent().getClassName());
        }
        // The queue is empty after the two reads, so each tap started exactly one activity.
        assertNull(shadowOf(faq).getNextStartedActivity());
    }
}
