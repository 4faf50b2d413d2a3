/*
 * Backs a list of text search hits. Each row shows a page thumbnail that Picasso loads from the
 * app's files directory, plus an excerpt of the page text with the match highlighted. The item's
 * own search text is tried first. The adapter-wide wordSearch is the fallback when the item's own
 * text is not found.
 */
package com.maven.mavenflip.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.maven.mavenflip.R;
import com.maven.mavenflip.model.TextItemSearch;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class WordSearchListAdapter extends BaseAdapter {

	private Context ctx;
	private ArrayList<TextItemSearch> textItemSearches;
	/**
	 * The same value serves every row, and is used only when an item's getText is not found in its
	 * getTextContent.
	 */
	private String wordSearch;

	public WordSearchListAdapter(Context c,
			ArrayList<TextItemSearch> textItemSearches, String wordSearch) {
		this.ctx = c;
		this.textItemSearches = textItemSearches;
		this.wordSearch = wordSearch;
	}

	@Override
	public int getCount() {
		return textItemSearches.size();
	}

	@Override
	public Object getItem(int position) {
		return textItemSearches.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextItemSearch actual = textItemSearches.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(ctx).inflate(
					R.layout.view_search_word, parent, false);
		}
		// Builds the thumbnail path <filesDir>/<cd>/<ed>/<pageid>THUMB. For example, cd "a", ed
		// "3" and pageid "12" give filesDir + "/a/3/12THUMB".
		String url = ctx.getFilesDir() + "/" + actual.getCd() + "/"
				+ actual.getEd() + "/";
		// page thumbnail stored locally
		url = url + actual.getPageid() + "THUMB";
		int positionStr = 0;
		File file = new File(url);

		ImageView mImageView = (ImageView) convertView
				.findViewById(R.id.imageView);

		Picasso.with(this.ctx).load(file).into(mImageView);

		// A match anywhere, the very start included, gives the excerpt; no match falls through to
		// the next branch or to empty text.
		if ((positionStr = actual.getTextContent()
				.indexOf(actual.getText())) >= 0) {
			int ini = 0;
			// The excerpt spans up to 100 characters on each side of the match start. A match at
			// 250 in a 300-character text gives ini 150 and end 300, and a match at 40 gives ini
			// 0.
			int tamPrev = 100;
			if (positionStr > tamPrev) {
				ini = positionStr - tamPrev;
			}
			int end = 0;
			if ((positionStr + tamPrev) > actual.getTextContent().length()) {
				end = actual.getTextContent().length();
			} else {
				end = (positionStr + tamPrev);
			}
			String part = actual.getTextContent().substring(ini, end);
			Spannable WordtoSpan = new SpannableString(part);

			// Highlighting searches the excerpt again, ignoring case, and marks the first
			// occurrence found there. If nothing is found, ini is -1 and no span is set.
			ini = part.toLowerCase().indexOf(actual.getText().toLowerCase());
			end = ini + actual.getText().length();

			if (ini > -1) {
				// Yellow background and opaque black text mark the matched word.
				WordtoSpan.setSpan(new BackgroundColorSpan(0xFFFFFF00), ini,
						end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				WordtoSpan.setSpan(new ForegroundColorSpan(0xFF000000), ini,
						end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			}
			((TextView) convertView.findViewById(R.id.text)).setText(WordtoSpan);

		} else if ((positionStr = actual.getTextContent().indexOf(wordSearch)) >= 0) {
			// Same 100-character window, this time around the first case-sensitive match of
			// wordSearch. The final branch clears the text so a recycled row doesn't keep an
			// earlier excerpt.
			int ini = 0;
			int tamPrev = 100;
			if (positionStr > tamPrev) {
				ini = positionStr - tamPrev;
			}
			int end = 0;
			if ((positionStr + tamPrev) > actual.getTextContent().length()) {
				end = actual.getTextContent().length();
			} else {
				end = (positionStr + tamPrev);
			}
			String part = actual.getTextContent().substring(ini, end);
			Spannable WordtoSpan = new SpannableString(part);

			// Unlike the first branch, this lookup is case-sensitive.
			ini = part.indexOf(wordSearch);
			end = part.indexOf(wordSearch) + wordSearch.length();

			if (ini > -1) {
				WordtoSpan.setSpan(new BackgroundColorSpan(0xFFFFFF00), ini,
						end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				WordtoSpan.setSpan(new ForegroundColorSpan(0xFF000000), ini,
						end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			}
			((TextView) convertView.findViewById(R.id.text)).setText(WordtoSpan);
		} else {
			((TextView) convertView.findViewById(R.id.text)).setText("");
		}

		return convertView;
	}

}
