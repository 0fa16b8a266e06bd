/*
 * Reads the bundled asset skinny_faq.json and flattens its sections into one ordered list of
 * IdLabel entries for display. The constructor does all the work. Each section adds a title entry
 * with id 0. Each of its items then adds a question with id 1, followed at once by its answer with
 * id 2. For example, a section with two questions gives five entries with ids 0, 1, 2, 1, 2, in
 * file order.
 */
package com.evdanex.skinny.skinny;

import android.content.Context;

import com.evdanex.skinny.BucketGlobals;
import com.evdanex.skinny.IdLabel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqModel {

    final String tag = "FaqModel";

    private List<IdLabel> items = new ArrayList<>();

    public FaqModel(Context context) throws JSONException {

        String json = loadJson(context);

        // The JSON must be a top-level array of objects, each with a "title" string and an "items"
        // array of question/answer objects. A missing key or a wrong type throws JSONException out
        // of the constructor.
        JSONArray faqSections = new JSONArray(json);
        for (int h = 0; h < faqSections.length(); h++) {

            JSONObject faqSection = faqSections.getJSONObject(h);

            String title = faqSection.getString("title");
            items.add(new IdLabel(0, title));

            JSONArray faqSectionLabels = faqSection.getJSONArray("items");
            for (int i = 0; i < faqSectionLabels.length(); i++) {
                JSONObject faqSectionLabel = faqSectionLabels.getJSONObject(i);

                String question = faqSectionLabel.getString("question");
                IdLabel questionItem = new IdLabel(1, question);
                items.add(questionItem);

                String answer = faqSectionLabel.getString("answer");

                IdLabel answerItem = new IdLabel(2, answer);
                items.add(answerItem);
            }
        }
    }

    private String loadJson(Context context) {

        String json = null;
        try {
            InputStream is = context.getAssets().open("skinny_faq.json");
            // The buffer is sized from available(), and a single read fills it. The result is only
            // logged if the stream is already at its end.
            int size = is.available();
            byte[] buffer = new byte[size];
            if(-1 == is.read(buffer)) {
                BucketGlobals.logVerbose(tag, "Reached end of Stream.");}
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }

        return json;
    }

    /**
     * Returns the field itself, so callers see and share the same list the constructor filled.
     */
    public List<IdLabel> getItems() {
        return items;
    }

}
