/*
 * Shows a scrollable list of video entries scraped from category pages of a web site, with six
 * chips that switch the category, pull-to-refresh that reloads page one and load-more that appends
 * the next page. Each chip handler, the first load, refresh and load-more all send a GET only when
 * itemOnClick.isVPNConnected returns false. Each of them cuts the HTML into pieces and turns every
 * piece into a map with the keys img, name, episode, other and url. The handlers share the current
 * category path in url, the page counter ye and the row list listmap. Every adapter is built on
 * listmap, so parsing refills it in place and load-more appends to it. Tapping a row opens
 * YsxqActivity with that row's name, img and url.
 */
package com.renvavia.tool.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.kongzue.baseokhttp.HttpRequest;
import com.kongzue.baseokhttp.listener.ResponseListener;
import com.renvavia.tool.R;
import com.renvavia.tool.YsxqActivity;
import com.renvavia.tool.onClick.itemOnClick;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class Mhys2Fragment extends Fragment {
	
	RecyclerView rv;
	SmartRefreshLayout srl;
	ProgressBar progressBar;
	
	/**
	 * Scratch row for parsing. It gets a fresh HashMap for each piece, so rows already added to
	 * listmap stay separate objects even though this field is reassigned.
	 */
	HashMap<String, Object> map = new HashMap<>();
	/**
	 * The rows on screen. Every adapter in this class is given this exact list, so handlers clear
	 * and refill it in place, and load-more grows it at the end.
	 */
	ArrayList<HashMap<String, Object>> listmap = new ArrayList<>();
	/**
	 * Holds only the rows of the latest load-more page, so its size gives the count and start of
	 * the inserted range.
	 */
	ArrayList<HashMap<String, Object>> listmapa = new ArrayList<>();
	/**
	 * Pieces of the last split response. Each parse assigns a new ArrayList, so the list.clear()
	 * before it only empties the old one.
	 */
	ArrayList<String> list = new ArrayList<>();
	
	/**
	 * Read index into list. Each parse resets it to 0 and increments it with i, so
	 * list.get(length) reads the same piece as list.get(i): at i = 3, length is also 3.
	 */
	int length;
	/**
	 * Page counter for load-more. Refresh and the chips set it back to 1, and the first load-more
	 * asks for page 2.
	 */
	private int ye = 1;
	/**
	 * Base path of the current category, with no page number and no extension. Page one is url +
	 * ".html" and later pages are url + ye + ".html". The chip handlers overwrite it, and the
	 * response guards compare against it.
	 */
	private String url = "http://www.97kpz.com/dongzuo/index";
	
	/**
	 * Creates the fragment with no argument Bundle. All state comes from the field initialisers.
	 */
	public static Mhys2Fragment newInstance() {
		return new Mhys2Fragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.mhys2_fragment, container, false);
	}
	
	/**
	 * Only calls super. All view setup happens in onViewCreated.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		rv = view.findViewById(R.id.rv);
		// Keeps up to 9999 off-screen item views in the cache, so scrolling back reuses already
		// bound views instead of binding them again.
		rv.setItemViewCacheSize(9999);
		srl = view.findViewById(R.id.srl);
		progressBar = view.findViewById(R.id.progressbar);
		// The six chips are locals captured by the listeners below. Each listener recolours all
		// six, so exactly one chip looks selected after any tap.
		Chip chip1 = view.findViewById(R.id.chip1);
		Chip chip2 = view.findViewById(R.id.chip2);
		Chip chip3 = view.findViewById(R.id.chip3);
		Chip chip4 = view.findViewById(R.id.chip4);
		Chip chip5 = view.findViewById(R.id.chip5);
		Chip chip6 = view.findViewById(R.id.chip6);

		// Hides the list, shows the progress bar and marks this chip selected with the fabColor
		// background and white text, resetting the others to itemBackColor and editTextColor. Only
		// then does it switch url to this category, reset ye and fetch page one.
		chip1.setOnClickListener(v -> {
			rv.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			chip1.setChipBackgroundColorResource(R.color.fabColor);
			chip2.setChipBackgroundColorResource(R.color.itemBackColor);
			chip3.setChipBackgroundColorResource(R.color.itemBackColor);
			chip4.setChipBackgroundColorResource(R.color.itemBackColor);
			chip5.setChipBackgroundColorResource(R.color.itemBackColor);
			chip6.setChipBackgroundColorResource(R.color.itemBackColor);
			chip1.setTextColor(getResources().getColor(R.color.white));
			chip2.setTextColor(getResources().getColor(R.color.editTextColor));
			chip3.setTextColor(getResources().getColor(R.color.editTextColor));
			chip4.setTextColor(getResources().getColor(R.color.editTextColor));
			chip5.setTextColor(getResources().getColor(R.color.editTextColor));
			chip6.setTextColor(getResources().getColor(R.color.editTextColor));
			// When isVPNConnected returns true, no request is sent and url and ye keep their old
			// values.
			if (!itemOnClick.isVPNConnected(getContext())) {
				url = "http://www.97kpz.com/dongzuo/index";
				ye = 1;
				// Fetches page one of this category, for example url + ".html", with a Charset
				// header of UTF-8. The listener receives the body as response.
				HttpRequest.build(getContext(), url.concat(".html")).addHeaders("Charset", "UTF-8").setResponseListener(new ResponseListener() {
					public void onResponse(String response, Exception error) {
						// A response for a category that is no longer selected is dropped.
						if (!url.equals("http://www.97kpz.com/dongzuo/index")) return;
						try {
							// Clearing map empties the last parsed item, which listmap.clear() drops
							// right after.
							map.clear();
							list.clear();
							listmap.clear();
							// The response is given to JieQu with the two list-container markers.
							// That result is given to JieQu again with the list-item marker and
							// the pager marker, and the text is split on the list-item marker.
							// Every element of the split becomes one row, the leading element
							// included.
							list = new ArrayList<>(Arrays.asList(itemOnClick.JieQu(getContext(), itemOnClick.JieQu(getContext(), response,
									"<ul class=\"stui-vodlist clearfix\">", "text-center clearfix\">"), "<li class=\"col-md-6 col-sm-4 col-xs-3\">", "<ul class=\"stui-page").split("<li class=\"col-md-6 col-sm-4 col-xs-3\">")));
							// Must be reset here, because the loop below reads list through length
							// and not through i.
							length =0;
							for (int i = 0; i < list.size(); i++) {
								map = new HashMap<>();
								// Each key is filled by a JieQu call on the same piece with a
								// different pair of markers: img, name, episode and other here,
								// and url just below.
								map.put("img", itemOnClick.JieQu(getContext(),list.get(length),"data-original=\"", "\""));
								map.put("name", itemOnClick.JieQu(getContext(), list.get(length),"title=\"", "\""));
								map.put("episode", itemOnClick.JieQu(getContext(), list.get(length),"<span class=\"pic-text text-right\">", "</span>"));
								map.put("other", itemOnClick.JieQu(getContext(), list.get(length),"<p class=\"text text-overflow text-muted hidden-xs\">", "</p>"));
								// The href text is appended to the site root string, giving the
								// address that the row click passes to YsxqActivity.
								map.put("url", "http://www.97kpz.com".concat(itemOnClick.JieQu(getContext(), list.get(length), "href=\"", "\"")));
								listmap.add(map);
								length++;
							}
							// A new adapter on the refilled listmap, so the old rows are dropped
							// from view even if the new list is shorter.
							rv.setAdapter(new Recyclerview1Adapter(listmap));
							rv.getAdapter().notifyDataSetChanged();
							// Runs only when parsing did not throw, since any exception skips to
							// the catch.
							progressBar.setVisibility(View.GONE);
							rv.setVisibility(View.VISIBLE);
						} catch (Exception e) {
							// A failed request or parse ends the wait: the emptied list is shown
							// with a message, so a chip or a pull can load it again.
							rv.setAdapter(new Recyclerview1Adapter(listmap));
							progressBar.setVisibility(View.GONE);
							rv.setVisibility(View.VISIBLE);
							Toast.makeText(getContext(), "加载失败", Toast.LENGTH_SHORT).show();
						}
					}
				}).doGet();
			}
		});

		// Same steps as the first chip with its own category path. Its guard compares url to that
		// path, so a late response from a category tapped earlier is ignored.
		chip2.setOnClickListener(v -> {
			rv.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			chip2.setChipBackgroundColorResource(R.color.fabColor);
			chip1.setChipBackgroundColorResource(R.color.itemBackColor);
			chip3.setChipBackgroundColorResource(R.color.itemBackColor);
			chip4.setChipBackgroundColorResource(R.color.itemBackColor);
			chip5.setChipBackgroundColorResource(R.color.itemBackColor);
			chip6.setChipBackgroundColorResource(R.color.itemBackColor);
			chip2.setTextColor(getResources().getColor(R.color.white));
			chip1.setTextColor(getResources().getColor(R.color.editTextColor));
			chip3.setTextColor(getResources().getColor(R.color.editTextColor));
			chip4.setTextColor(getResources().getColor(R.color.editTextColor));
			chip5.setTextColor(getResources().getColor(R.color.editTextColor));
			chip6.setTextColor(getResources().getColor(R.color.editTextColor));
			if (!itemOnClick.isVPNConnected(getContext())) {
				url = "http://www.97kpz.com/aiqing/index";
				ye = 1;
				HttpRequest.build(getContext(), url.concat(".html")).addHeaders("Charset", "UTF-8").setResponseListener(new ResponseListener() {
					public void onResponse(String response, Exception error) {
						// Example: tap this chip and then the third chip quickly. When this
						// response arrives, url already holds the third chip's path, so the check
						// fails and only the third chip's response fills the list.
						if (!url.equals("http://www.97kpz.com/aiqing/index")) return;
						try {
							map.clear();
							list.clear();
							listmap.clear();
							list = new ArrayList<>(Arrays.asList(itemOnClick.JieQu(getContext(), itemOnClick.JieQu(getContext(), response,
									"<ul class=\"stui-vodlist clearfix\">", "text-center clearfix\">"), "<li class=\"col-md-6 col-sm-4 col-xs-3\">", "<ul class=\"stui-page").split("<li class=\"col-md-6 col-sm-4 col-xs-3\">")));
							length =0;
							for (int i = 0; i < list.size(); i++) {
								map = new HashMap<>();
								map.put("img", itemOnClick.JieQu(getContext(),list.get(length),"data-original=\"", "\""));
								map.put("name", itemOnClick.JieQu(getContext(), list.get(length),"title=\"", "\""));
								map.put("episode", itemOnClick.JieQu(getContext(), list.get(length),"<span class=\"pic-text text-right\">", "</span>"));
								map.put("other", itemOnClick.JieQu(getContext(), list.get(length),"<p class=\"text text-overflow text-muted hidden-xs\">", "</p>"));
								map.put("url", "http://www.97kpz.com".concat(itemOnClick.JieQu(getContext(), list.get(length), "href=\"", "\"")));
								listmap.add(map);
								length++;
							}
							rv.setAdapter(new Recyclerview1Adapter(listmap));
							rv.getAdapter().notifyDataSetChanged();
							progressBar.setVisibility(View.GONE);
							rv.setVisibility(View.VISIBLE);
						} catch (Exception e) {
							rv.setAdapter(new Recyclerview1Adapter(listmap));
							progressBar.setVisibility(View.GONE);
							rv.setVisibility(View.VISIBLE);
							Toast.makeText(getContext(), "加载失败", Toast.LENGTH_SHORT).show();
						}
					}
				}).doGet();
			}
		});

		// Third category chip. The steps, colours and guard follow the same pattern as the chips
		// above.
		chip3.setOnClickListener(v -> {
			rv.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			chip3.setChipBackgroundColorResource(R.color.fabColor);
			chip2.setChipBackgroundColorResource(R.color.itemBackColor);
			chip1.setChipBackgroundColorResource(R.color.itemBackColor);
			chip4.setChipBackgroundColorResource(R.color.itemBackColor);
			chip5.setChipBackgroundColorResource(R.color.itemBackColor);
			chip6.setChipBackgroundColorResource(R.color.itemBackColor);
			chip3.setTextColor(getResources().getColor(R.color.white));
			chip2.setTextColor(getResources().getColor(R.color.editTextColor));
			chip1.setTextColor(getResources().getColor(R.color.editTextColor));
			chip4.setTextColor(getResources().getColor(R.color.editTextColor));
			chip5.setTextColor(getResources().getColor(R.color.editTextColor));
			chip6.setTextColor(getResources().getColor(R.color.editTextColor));
			if (!itemOnClick.isVPNConnected(getContext())) {
				url = "http://www.97kpz.com/kehuan/index";
				ye = 1;
				HttpRequest.build(getContext(), url.concat(".html")).addHeaders("Charset", "UTF-8").setResponseListener(new ResponseListener() {
					public void onResponse(String response, Exception error) {
						if (!url.equals("http://www.97kpz.com/kehuan/index")) return;
						try {
							map.clear();
							list.clear();
							listmap.clear();
							list = new ArrayList<>(Arrays.asList(itemOnClick.JieQu(getContext(), itemOnClick.JieQu(getContext(), response,
									"<ul class=\"stui-vodlist clearfix\">", "text-center clearfix\">"), "<li class=\"col-md-6 col-sm-4 col-xs-3\">", "<ul class=\"stui-page").split("<li class=\"col-md-6 col-sm-4 col-xs-3\">")));
							length =0;
							for (int i = 0; i < list.size(); i++) {
								map = new HashMap<>();
								map.put("img", itemOnClick.JieQu(getContext(),list.get(length),"data-original=\"", "\""));
								map.put("name", itemOnClick.JieQu(getContext(), list.get(length),"title=\"", "\""));
								map.put("episode", itemOnClick.JieQu(getContext(), list.get(length),"<span class=\"pic-text text-right\">", "</span>"));
								map.put("other", itemOnClick.JieQu(getContext(), list.get(length),"<p class=\"text text-overflow text-muted hidden-xs\">", "</p>"));
								map.put("url", "http://www.97kpz.com".concat(itemOnClick.JieQu(getContext(), list.get(length), "href=\"", "\"")));
								listmap.add(map);
								length++;
							}
							rv.setAdapter(new Recyclerview1Adapter(listmap));
							rv.getAdapter().notifyDataSetChanged();
							progressBar.setVisibility(View.GONE);
							rv.setVisibility(View.VISIBLE);
						} catch (Exception e) {
							rv.setAdapter(new Recyclerview1Adapter(listmap));
							progressBar.setVisibility(View.GONE);
							rv.setVisibility(View.VISIBLE);
							Toast.makeText(getContext(), "加载失败", Toast.LENGTH_SHORT).show();
						}
					}
				}).doGet();
			}
		});

		// Fourth category chip, built the same way with its own path in url and in the guard.
		chip4.setOnClickListener(v -> {
			rv.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			chip4.setChipBackgroundColorResource(R.color.fabColor);
			chip2.setChipBackgroundColorResource(R.color.itemBackColor);
			chip3.setChipBackgroundColorResource(R.color.itemBackColor);
			chip1.setChipBackgroundColorResource(R.color.itemBackColor);
			chip5.setChipBackgroundColorResource(R.color.itemBackColor);
			chip6.setChipBackgroundColorResource(R.color.itemBackColor);
			chip4.setTextColor(getResources().getColor(R.color.white));
			chip2.setTextColor(getResources().getColor(R.color.editTextColor));
			chip3.setTextColor(getResources().getColor(R.color.editTextColor));
			chip1.setTextColor(getResources().getColor(R.color.editTextColor));
			chip5.setTextColor(getResources().getColor(R.color.editTextColor));
			chip6.setTextColor(getResources().getColor(R.color.editTextColor));
			if (!itemOnClick.isVPNConnected(getContext())) {
				url = "http://www.97kpz.com/kongbu/index";
				ye = 1;
				HttpRequest.build(getContext(), url.concat(".html")).addHeaders("Charset", "UTF-8").setResponseListener(new ResponseListener() {
					public void onResponse(String response, Exception error) {
						if (!url.equals("http://www.97kpz.com/kongbu/index")) return;
						try {
							map.clear();
							list.clear();
							listmap.clear();
							list = new ArrayList<>(Arrays.asList(itemOnClick.JieQu(getContext(), itemOnClick.JieQu(getContext(), response,
									"<ul class=\"stui-vodlist clearfix\">", "text-center clearfix\">"), "<li class=\"col-md-6 col-sm-4 col-xs-3\">", "<ul class=\"stui-page").split("<li class=\"col-md-6 col-sm-4 col-xs-3\">")));
							length =0;
							for (int i = 0; i < list.size(); i++) {
								map = new HashMap<>();
								map.put("img", itemOnClick.JieQu(getContext(),list.get(length),"data-original=\"", "\""));
								map.put("name", itemOnClick.JieQu(getContext(), list.get(length),"title=\"", "\""));
								map.put("episode", itemOnClick.JieQu(getContext(), list.get(length),"<span class=\"pic-text text-right\">", "</span>"));
								map.put("other", itemOnClick.JieQu(getContext(), list.get(length),"<p class=\"text text-overflow text-muted hidden-xs\">", "</p>"));
								map.put("url", "http://www.97kpz.com".concat(itemOnClick.JieQu(getContext(), list.get(length), "href=\"", "\"")));
								listmap.add(map);
								length++;
							}
							rv.setAdapter(new Recyclerview1Adapter(listmap));
							rv.getAdapter().notifyDataSetChanged();
							progressBar.setVisibility(View.GONE);
							rv.setVisibility(View.VISIBLE);
						} catch (Exception e) {
							rv.setAdapter(new Recyclerview1Adapter(listmap));
							progressBar.setVisibility(View.GONE);
							rv.setVisibility(View.VISIBLE);
							Toast.makeText(getContext(), "加载失败", Toast.LENGTH_SHORT).show();
						}
					}
				}).doGet();
			}
		});

		// Fifth category chip, built the same way with its own path in url and in the guard.
		chip5.setOnClickListener(v -> {
			rv.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			chip5.setChipBackgroundColorResource(R.color.fabColor);
			chip2.setChipBackgroundColorResource(R.color.itemBackColor);
			chip3.setChipBackgroundColorResource(R.color.itemBackColor);
			chip4.setChipBackgroundColorResource(R.color.itemBackColor);
			chip1.setChipBackgroundColorResource(R.color.itemBackColor);
			chip6.setChipBackgroundColorResource(R.color.itemBackColor);
			chip5.setTextColor(getResources().getColor(R.color.white));
			chip2.setTextColor(getResources().getColor(R.color.editTextColor));
			chip3.setTextColor(getResources().getColor(R.color.editTextColor));
			chip4.setTextColor(getResources().getColor(R.color.editTextColor));
			chip1.setTextColor(getResources().getColor(R.color.editTextColor));
			chip6.setTextColor(getResources().getColor(R.color.editTextColor));
			if (!itemOnClick.isVPNConnected(getContext())) {
				url = "http://www.97kpz.com/xiju/index";
				ye = 1;
				HttpRequest.build(getContext(), url.concat(".html")).addHeaders("Charset", "UTF-8").setResponseListener(new ResponseListener() {
					public void onResponse(String response, Exception error) {
						if (!url.equals("http://www.97kpz.com/xiju/index")) return;
						try {
							map.clear();
							list.clear();
							listmap.clear();
							list = new ArrayList<>(Arrays.asList(itemOnClick.JieQu(getContext(), itemOnClick.JieQu(getContext(), response,
									"<ul class=\"stui-vodlist clearfix\">", "text-center clearfix\">"), "<li class=\"col-md-6 col-sm-4 col-xs-3\">", "<ul class=\"stui-page").split("<li class=\"col-md-6 col-sm-4 col-xs-3\">")));
							length =0;
							for (int i = 0; i < list.size(); i++) {
								map = new HashMap<>();
								map.put("img", itemOnClick.JieQu(getContext(),list.get(length),"data-original=\"", "\""));
								map.put("name", itemOnClick.JieQu(getContext(), list.get(length),"title=\"", "\""));
								map.put("episode", itemOnClick.JieQu(getContext(), list.get(length),"<span class=\"pic-text text-right\">", "</span>"));
								map.put("other", itemOnClick.JieQu(getContext(), list.get(length),"<p class=\"text text-overflow text-muted hidden-xs\">", "</p>"));
								map.put("url", "http://www.97kpz.com".concat(itemOnClick.JieQu(getContext(), list.get(length), "href=\"", "\"")));
								listmap.add(map);
								length++;
							}
							rv.setAdapter(new Recyclerview1Adapter(listmap));
							rv.getAdapter().notifyDataSetChanged();
							progressBar.setVisibility(View.GONE);
							rv.setVisibility(View.VISIBLE);
						} catch (Exception e) {
							rv.setAdapter(new Recyclerview1Adapter(listmap));
							progressBar.setVisibility(View.GONE);
							rv.setVisibility(View.VISIBLE);
							Toast.makeText(getContext(), "加载失败", Toast.LENGTH_SHORT).show();
						}
					}
				}).doGet();
			}
		});

		// Sixth category chip, built the same way with its own path in url and in the guard.
		chip6.setOnClickListener(v -> {
			rv.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			chip6.setChipBackgroundColorResource(R.color.fabColor);
			chip2.setChipBackgroundColorResource(R.color.itemBackColor);
			chip3.setChipBackgroundColorResource(R.color.itemBackColor);
			chip4.setChipBackgroundColorResource(R.color.itemBackColor);
			chip5.setChipBackgroundColorResource(R.color.itemBackColor);
			chip1.setChipBackgroundColorResource(R.color.itemBackColor);
			chip6.setTextColor(getResources().getColor(R.color.white));
			chip2.setTextColor(getResources().getColor(R.color.editTextColor));
			chip3.setTextColor(getResources().getColor(R.color.editTextColor));
			chip4.setTextColor(getResources().getColor(R.color.editTextColor));
			chip5.setTextColor(getResources().getColor(R.color.editTextColor));
			chip1.setTextColor(getResources().getColor(R.color.editTextColor));
			if (!itemOnClick.isVPNConnected(getContext())) {
				url = "http://www.97kpz.com/juqing/index";
				ye = 1;
				HttpRequest.build(getContext(), url.concat(".html")).addHeaders("Charset", "UTF-8").setResponseListener(new ResponseListener() {
					public void onResponse(String response, Exception error) {
						if (!url.equals("http://www.97kpz.com/juqing/index")) return;
						try {
							map.clear();
							list.clear();
							listmap.clear();
							list = new ArrayList<>(Arrays.asList(itemOnClick.JieQu(getContext(), itemOnClick.JieQu(getContext(), response,
									"<ul class=\"stui-vodlist clearfix\">", "text-center clearfix\">"), "<li class=\"col-md-6 col-sm-4 col-xs-3\">", "<ul class=\"stui-page").split("<li class=\"col-md-6 col-sm-4 col-xs-3\">")));
							length =0;
							for (int i = 0; i < list.size(); i++) {
								map = new HashMap<>();
								map.put("img", itemOnClick.JieQu(getContext(),list.get(length),"data-original=\"", "\""));
								map.put("name", itemOnClick.JieQu(getContext(), list.get(length),"title=\"", "\""));
								map.put("episode", itemOnClick.JieQu(getContext(), list.get(length),"<span class=\"pic-text text-right\">", "</span>"));
								map.put("other", itemOnClick.JieQu(getContext(), list.get(length),"<p class=\"text text-overflow text-muted hidden-xs\">", "</p>"));
								map.put("url", "http://www.97kpz.com".concat(itemOnClick.JieQu(getContext(), list.get(length), "href=\"", "\"")));
								listmap.add(map);
								length++;
							}
							rv.setAdapter(new Recyclerview1Adapter(listmap));
							rv.getAdapter().notifyDataSetChanged();
							progressBar.setVisibility(View.GONE);
							rv.setVisibility(View.VISIBLE);
						} catch (Exception e) {
							rv.setAdapter(new Recyclerview1Adapter(listmap));
							progressBar.setVisibility(View.GONE);
							rv.setVisibility(View.VISIBLE);
							Toast.makeText(getContext(), "加载失败", Toast.LENGTH_SHORT).show();
						}
					}
				}).doGet();
			}
		});

		// First page of the current category, loaded when the view is created
		if (!itemOnClick.isVPNConnected(getContext())) {
			// At this point url holds the value it had when the view was created, and the request
			// adds ".html" for page one.
			HttpRequest.build(getContext(), url.concat(".html")).addHeaders("Charset", "UTF-8").setResponseListener(new ResponseListener() {
				public void onResponse(String response, Exception error) {
					// The guard uses the default category path. If a chip has switched url before
					// this response arrives, the response is dropped and the chip's own request
					// fills the list.
					if (!url.equals("http://www.97kpz.com/dongzuo/index")) return;
					try {
						map.clear();
						list.clear();
						listmap.clear();
						list = new ArrayList<>(Arrays.asList(itemOnClick.JieQu(getContext(), itemOnClick.JieQu(getContext(), response,
								"<ul class=\"stui-vodlist clearfix\">", "text-center clearfix\">"), "<li class=\"col-md-6 col-sm-4 col-xs-3\">", "<ul class=\"stui-page").split("<li class=\"col-md-6 col-sm-4 col-xs-3\">")));
						length =0;
						for (int i = 0; i < list.size(); i++) {
							map = new HashMap<>();
							map.put("img", itemOnClick.JieQu(getContext(),list.get(length),"data-original=\"", "\""));
							map.put("name", itemOnClick.JieQu(getContext(), list.get(length),"title=\"", "\""));
							map.put("episode", itemOnClick.JieQu(getContext(), list.get(length),"<span class=\"pic-text text-right\">", "</span>"));
							map.put("other", itemOnClick.JieQu(getContext(), list.get(length),"<p class=\"text text-overflow text-muted hidden-xs\">", "</p>"));
							map.put("url", "http://www.97kpz.com".concat(itemOnClick.JieQu(getContext(), list.get(length), "href=\"", "\"")));
							listmap.add(map);
							length++;
						}
						rv.setAdapter(new Recyclerview1Adapter(listmap));
						rv.getAdapter().notifyDataSetChanged();
						progressBar.setVisibility(View.GONE);
						rv.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						rv.setAdapter(new Recyclerview1Adapter(listmap));
						progressBar.setVisibility(View.GONE);
						rv.setVisibility(View.VISIBLE);
						Toast.makeText(getContext(), "加载失败", Toast.LENGTH_SHORT).show();
					}
				}
			}).doGet();
		}

		// Reloads page one of whatever category url holds now. ye goes back to 1, so the next
		// load-more asks for page 2 again.
		srl.setOnRefreshListener(refreshLayout -> {
			if (!itemOnClick.isVPNConnected(getContext())) {
				ye = 1;
				HttpRequest.build(getContext(), url.concat(".html")).addHeaders("Charset", "UTF-8").setResponseListener(new ResponseListener() {
					public void onResponse(String response, Exception error) {
						// Called before parsing with the success flag false, so the refresh header
						// closes whether the parse works or throws.
						srl.finishRefresh(false);
						try {
							map.clear();
							list.clear();
							listmap.clear();
							// There is no category guard here. The list takes whatever page-one
							// response comes back for this request.
							list = new ArrayList<>(Arrays.asList(itemOnClick.JieQu(getContext(), itemOnClick.JieQu(getContext(), response,
									"<ul class=\"stui-vodlist clearfix\">", "text-center clearfix\">"), "<li class=\"col-md-6 col-sm-4 col-xs-3\">", "<ul class=\"stui-page").split("<li class=\"col-md-6 col-sm-4 col-xs-3\">")));
							length =0;
							for (int i = 0; i < list.size(); i++) {
								map = new HashMap<>();
								map.put("img", itemOnClick.JieQu(getContext(),list.get(length),"data-original=\"", "\""));
								map.put("name", itemOnClick.JieQu(getContext(), list.get(length),"title=\"", "\""));
								map.put("episode", itemOnClick.JieQu(getContext(), list.get(length),"<span class=\"pic-text text-right\">", "</span>"));
								map.put("other", itemOnClick.JieQu(getContext(), list.get(length),"<p class=\"text text-overflow text-muted hidden-xs\">", "</p>"));
								map.put("url", "http://www.97kpz.com".concat(itemOnClick.JieQu(getContext(), list.get(length), "href=\"", "\"")));
								listmap.add(map);
								length++;
							}
							// Refresh does not touch progressBar or the list visibility, because
							// the list is already showing when it can be pulled.
							rv.setAdapter(new Recyclerview1Adapter(listmap));
							rv.getAdapter().notifyDataSetChanged();
						} catch (Exception e) {
							// listmap is already cleared, so the list is rebound to it and shows no
							// stale rows.
							rv.setAdapter(new Recyclerview1Adapter(listmap));
						}
					}
				}).doGet();
			} else {
				// Without this call the refresh header would keep spinning when no request is
				// sent.
				srl.finishRefresh(false);
			}
		});

		// Next page: parsed into listmapa, then appended to listmap
		srl.setOnLoadMoreListener(refreshLayout -> {
			if (!itemOnClick.isVPNConnected(getContext())) {
				// Incremented before the address is built. From ye = 1 the request goes to url +
				// "2.html", then "3.html", and so on.
				ye++;
				HttpRequest.build(getContext(), url.concat(String.valueOf((long) (ye))).concat(".html")).addHeaders("Charset", "UTF-8").setResponseListener(new ResponseListener() {
					public void onResponse(String response, Exception error) {
						// Closes the footer before parsing, so it closes on both success and
						// failure.
						srl.finishLoadMore(false);
						try {
							// A fresh map rather than map.clear(). Clearing would empty the last
							// row that is already shown in listmap.
							map = new HashMap<>();
							list.clear();
							// Emptied so that only this page's rows are appended and counted.
							listmapa.clear();
							list = new ArrayList<>(Arrays.asList(itemOnClick.JieQu(getContext(), itemOnClick.JieQu(getContext(), response,
									"<ul class=\"stui-vodlist clearfix\">", "text-center clearfix\">"), "<li class=\"col-md-6 col-sm-4 col-xs-3\">", "<ul class=\"stui-page").split("<li class=\"col-md-6 col-sm-4 col-xs-3\">")));
							length =0;
							for (int i = 0; i < list.size(); i++) {
								map = new HashMap<>();
								map.put("img", itemOnClick.JieQu(getContext(),list.get(length),"data-original=\"", "\""));
								map.put("name", itemOnClick.JieQu(getContext(), list.get(length),"title=\"", "\""));
								map.put("episode", itemOnClick.JieQu(getContext(), list.get(length),"<span class=\"pic-text text-right\">", "</span>"));
								map.put("other", itemOnClick.JieQu(getContext(), list.get(length),"<p class=\"text text-overflow text-muted hidden-xs\">", "</p>"));
								map.put("url", "http://www.97kpz.com".concat(itemOnClick.JieQu(getContext(), list.get(length), "href=\"", "\"")));
								listmapa.add(map);
								length++;
							}
							// The adapter holds this same list, so the appended rows only need to be
							// reported as inserted.
							listmap.addAll(listmapa);
							// Example: listmap has 20 rows and this page yields 20. After addAll
							// the size is 40, so the range starts at 40 - 20 = 20 and holds 20
							// rows. If no adapter has been set yet, getAdapter() returns null and
							// the exception lands in the catch.
							rv.getAdapter().notifyItemRangeInserted(listmap.size() - listmapa.size(), listmapa.size());
						} catch (Exception e) {
							// The next load-more asks for the failed page again.
							ye--;
						}
					}
				}).doGet();
			} else {
				// Ends the load-more footer right away when no request is sent, and ye stays
				// unchanged.
				srl.finishLoadMore(false);
			}
		});
	}

	/**
	 * Binds one card per row and opens the detail screen on a tap. It keeps the list it is given
	 * by reference, so changes made to listmap after construction show up once notified.
	 */
	public class Recyclerview1Adapter extends RecyclerView.Adapter<Recyclerview1Adapter.ViewHolder> {
		
		ArrayList<HashMap<String, Object>> data;
		
		public Recyclerview1Adapter(ArrayList<HashMap<String, Object>> items) {
			// Assigns the reference and makes no copy. Every call in this class passes listmap, so
			// data and listmap are the same object.
			data = items;
		}
		
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Inflates with a null parent, so the root's layout params from the XML are not
			// applied. The next two lines set width to MATCH_PARENT and height to WRAP_CONTENT
			// explicitly.
			LayoutInflater _inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View _v = _inflater.inflate(R.layout.item_video, null);
			RecyclerView.LayoutParams _lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			_v.setLayoutParams(_lp);
			return new ViewHolder(_v);
		}
		
		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			// The ViewHolder keeps no view references, so every bind looks up all six views again.
			View _view = holder.itemView;
			
			MaterialCardView cardview1 = _view.findViewById(R.id.cardview1);
			MaterialCardView cardview2 = _view.findViewById(R.id.cardview2);
			ImageView imageview1 = _view.findViewById(R.id.imageview1);
			TextView textview1 = _view.findViewById(R.id.textview1);
			TextView textview2 = _view.findViewById(R.id.textview2);
			TextView textview3 = _view.findViewById(R.id.textview3);
			
			// The image URL comes from listmap while the texts come from data. These give the same
			// row only because both fields point to one list.
			Glide.with(getContext()).load(listmap.get((int)position).get("img")).into(imageview1);
			textview1.setText((CharSequence) data.get(position).get("name"));
			textview2.setText((CharSequence) data.get(position).get("episode"));
			textview3.setText((CharSequence) data.get(position).get("other"));
			
			// A new listener on each bind replaces the one from the row's previous binding, so a
			// tap always uses this position.
			cardview1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Scene transitions link views by transition name, so the opened activity must
					// give its view this same name for cardview2 to animate across.
					Pair<View, String> sharedElement = new Pair<>(cardview2, "共享元素");
					// The cast needs the fragment to be attached and its context to be an
					// Activity.
					Bundle bundles = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) getContext(), sharedElement).toBundle();
					Intent intent = new Intent((Activity) getContext(), YsxqActivity.class);
					intent.setClass(getContext(), YsxqActivity.class);
					// position is captured at bind time. Load-more only adds rows at the end, so
					// positions bound earlier still point to the same rows.
					intent.putExtra("name", data.get((int)position).get("name").toString());
					intent.putExtra("img", data.get((int)position).get("img").toString());
					intent.putExtra("url", data.get((int)position).get("url").toString());
					// Uses the fragment's startActivity with the transition bundle, so the scene
					// animation runs from this screen.
					startActivity(intent, bundles);
				}
			});
		}
		
		@Override
		public int getItemCount() {
			// The row count follows data, so appended rows count once they are reported as
			// inserted.
			return data.size();
		}
		
		/**
		 * Holds nothing beyond itemView, because onBindViewHolder finds the child views each time.
		 */
		public class ViewHolder extends RecyclerView.ViewHolder{
			public ViewHolder(View v) {
				super(v);
			}
		}
	}
}
