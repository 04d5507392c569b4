/*
 * Shows the signed-in user's notifications in a paged list. onCreateView builds the request URLs
 * from the session cookie, wires the views and loads page 1; the scroll listener requests later
 * pages when the list comes to rest at its end. Each successful response appends items to the
 * shared static list, updates lastPage and re-enables paging, and each "Reply" item then gets its
 * own request to fill in its thumbnail. A failed load shows the error layout and records
 * retryPage, which the top image's click handler reloads. Swipe-to-refresh clears the list, resets
 * nextPage to 2 and reloads page 1 with a changing "&r=" value.
 */
package com.sytanix.app.fragments.notifications;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.sytanix.app.MainActivity;
import com.sytanix.app.R;
import com.sytanix.app.Viewpost.UserComments;
import com.sytanix.app.PostItem;
import com.sytanix.app.VolleySingleton;
import com.sytanix.app.session.UserPrefs;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationFragment extends Fragment{
	private String logTag = NotificationFragment.class.getSimpleName();
	private String notificationsUrl = "https://forum.example/apixyzv1/site/get_notifications/?cookie=";
	private String cookie;

	private String pagedUrl = "https://forum.example/apixyzv1/site/get_notifications/?cookie=";
	/**
	 * Next page the scroll listener will request. Page 1 comes from firstPageUrl, so this starts
	 * at 2 and is set back to 2 on refresh.
	 */
	public int nextPage = 2;
	public int retryPage = 0;

	public Boolean hasData = false;
	public Boolean initialized = false;
	/**
	 * Set once any later page has been requested; from then on the retry click reloads retryPage
	 * instead of page 1.
	 */
	public Boolean pageRequested = false;
	/**
	 * Cleared when a page is requested or fails and set again on each successful response, so
	 * scrolling queues only one page load at a time.
	 */
	public Boolean canLoadMore = false;

	/**
	 * Backing list of the adapter; setupAdapter replaces it, and refresh empties it through
	 * adapter.clear().
	 */
	public static ArrayList<PostItem> notificationList;
	ImageView topImageView;

	public JsonObjectRequest jsonRequest;

	private boolean hasPendingLoad = false;
	private int retryCount = 0;
	private long refreshIntervalSeconds = 30L;
	String firstPageUrl = "";
	private boolean refreshing = false;
	UserPrefs session;
	/**
	 * Set from the answer's "pages"; the scroll listener loads nextPage while nextPage <= lastPage.
	 */
	int lastPage;

	public static boolean hasLoaded = false;
	public View footerView;
	public NotificationAdapter adapter;
	public CircularProgressView progressView;
	public SwipeRefreshLayout swipeRefresh;
	public ListView listView;

	/**
	 * Static, so the count carries over across fragment instances; it rises by one on each swipe
	 * refresh.
	 */
	public static int refreshCount = 0;
	public RelativeLayout errorLayout;
	public String lastResponse;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_recent, group, false);
        try {
            session = new UserPrefs(getActivity().getApplicationContext());
            if (session.getLoggedIn()) {
                cookie = session.getCookie();
                cookie = cookie.replace("1o7", "%7C");
            }
            // pagedUrl is built only here, so later page URLs keep the refreshCount value from
            // view creation, while refresh changes only the first-page URL.
            firstPageUrl = notificationsUrl + cookie;
            // Keeps the cookie; the page number is appended after "&page=".
            pagedUrl = firstPageUrl + "&r=" + refreshCount + "&page=";
            footerView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.progress, null, false);
            topImageView = (ImageView) view.findViewById(R.id.imageViewTop);
            errorLayout = (RelativeLayout) view.findViewById(R.id.errorLoading);
            errorLayout.setVisibility(RelativeLayout.GONE);
            progressView = (CircularProgressView) view.findViewById(R.id.progress_view);
            swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
            listView = (ListView) view.findViewById(R.id.listView);


            topImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    NotificationFragment.this.errorLayout.setVisibility(RelativeLayout.GONE);
                    NotificationFragment.this.progressView.setVisibility(ProgressBar.VISIBLE);
                    // After a one-second delay the handler chooses the page to reload: page 1
                    // until a first response has succeeded, otherwise retryPage once a later page
                    // has been requested.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (!initialized) {

                                loadNotifications(firstPageUrl);
                            } else if (pageRequested) {
                                loadNotifications(pagedUrl + retryPage);
                            }
                        }
                    }, 1000);
                }
            });


            // The adapter must exist before the first load, because the response handler appends
            // to notificationList and notifies the adapter.
            setupAdapter();
            loadNotifications(firstPageUrl);
            setupItemClickListener();
            android.support.v4.view.ViewCompat.setNestedScrollingEnabled(listView, true);
            listView.setOnScrollListener(createScrollListener());
            setupRefresh();
        }catch (Exception e){
            // Any failure while building the view sends the user to MainActivity and finishes the
            // current activity.
            startActivity(new Intent(getActivity(), MainActivity.class));
            getActivity().finish();
        }
		return view;
	}

	/**
	 * Fills in the thumbnail of a "Reply" row from its post. The item is changed in place once the
	 * response arrives, and the adapter is notified so a row already shown gets it.
	 */
	public void fetchThumbnail(final PostItem item, String url){
		jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// The response must contain a "post" object; without a "thumbnail"
							// inside it, the item keeps the image URL it already had.
							JSONObject jsonObject = response.getJSONObject("post");
							if (jsonObject.has("thumbnail")) {
								item.setImageUrl(jsonObject.getString("thumbnail"));
								adapter.notifyDataSetChanged();
							}

						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(getContext(),
									"Error: " + e.getMessage(),
									Toast.LENGTH_LONG).show();
						}

					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyLog.d(logTag, "Error: " + error.getMessage());
			}
		});

		// When the fragment is detached, getActivity() is null and the add throws; the catch then
		// reissues the notification load instead of the thumbnail.
		try{
			VolleySingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(jsonRequest);
		} catch (NullPointerException e) {
			if (!initialized) {
				loadNotifications(firstPageUrl);
			} else if (pageRequested) {
				loadNotifications(pagedUrl + retryPage);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	private AbsListView.OnScrollListener createScrollListener(){
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				try {
					// With a threshold of 1 the load starts only when the last row is visible, for
					// example position 19 of a count of 20.
					int threshold = 1;
					int count = listView.getCount();

					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						if (listView.getFooterViewsCount() == 0) {
							// Adds the progress footer once, the first time the list comes to
							// rest.
							listView.addFooterView(footerView);
						}
						if (listView.getLastVisiblePosition() >= count - threshold) {
							if (canLoadMore) {
								if (nextPage <= lastPage) {
									//prevent from calling this if.. twice
									canLoadMore = false;


									// count was read before the footer may have been added in this
									// same call, so the two can differ. The two branches differ
									// only in how long the toast stays and in the order of the
									// last two assignments.
									if (nextPage > 2 && count != listView.getCount()) {
										Toast.makeText(getContext(), "Loading Page: " + nextPage, Toast.LENGTH_LONG).show();
										new Handler().postDelayed(new Runnable() {
											public void run() {
												loadNotifications(pagedUrl + nextPage);
												// nextPage advances after the request is queued, and
												// the error listener runs later, so its nextPage - 1
												// is the page that was requested.
												nextPage++;

												pageRequested = true;

											}
										}, 200);
									} else {
										Toast.makeText(getContext(), "Loading Page: " + nextPage, Toast.LENGTH_SHORT).show();
										new Handler().postDelayed(new Runnable() {
											public void run() {
												loadNotifications(pagedUrl + nextPage);

												nextPage++;
												pageRequested = true;
											}
										}, 200);
									}
								} else {
									// Reached once nextPage passes lastPage; for example, after
									// page 3 of 3 loads, nextPage is 4.
									Toast.makeText(getContext(), "Reached to the last page", Toast.LENGTH_SHORT).show();

									if (listView.getFooterViewsCount() != 0 ) {
										listView.removeFooterView(footerView);
									}

								}
							}
						}
					}
				}
				catch (Exception e) {
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		};
	}


	public void setupItemClickListener() {

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

				try {
					String postId = notificationList.get(position).getId();
                    String title = notificationList.get(position).getSummary();
					// "Reply" items open the post's comments, passing the id and summary; any
					// other item shows its summary in a dialog.
					if (notificationList.get(position).getViews().equals("Reply")) {
						//show post comments in a new activity
						Intent intent = new Intent(getActivity(), UserComments.class);
						intent.putExtra("notification", true);
                        intent.putExtra("title", title);
						intent.putExtra("postID", postId);
						startActivity(intent);
					}else{
                        //show notification in dialog
                        new MaterialDialog.Builder(getContext())
                                .title("Notice!")
                                .content(Html.fromHtml(title))
                                .positiveText("Close")
                                .show();

                    }

				} catch (Exception e) {

					// Any failure while handling the click returns the user to MainActivity.
					Intent intent = new Intent(getActivity(), MainActivity.class);
					startActivity(intent);
					getActivity().finish();
				}

			}
		});
	}

	public void setupAdapter() {
		// A new list is created on each call, replacing the static one, and the adapter is bound
		// to it.
		notificationList = new ArrayList<>();
		adapter = new NotificationAdapter(getActivity(), R.layout.list_view_layout, R.id.title, notificationList);
		listView.setAdapter(adapter);
	}

	public void setupRefresh() {
		//make the swipe refresh screen load data from scratch
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				swipeRefresh.setRefreshing(true);
				// Empties the list so the delayed reload of page 1 does not append to the old
				// items.
				adapter.clear();


				nextPage = 2;
				new Handler().postDelayed(new Runnable() {
					public void run() {
						// While refreshing, loadNotifications skips the progress animation and the
						// response handler stops the swipe spinner.
						refreshing = true;
						if (listView.getFooterViewsCount() != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							listView.removeFooterView(footerView);
						}
						errorLayout.setVisibility(RelativeLayout.GONE);
						Log.d("refresh", "&r=" + refreshCount);
						// The "&r=" value differs on each refresh: 0 on the first, then 1, and so
						// on.
						loadNotifications(firstPageUrl +"&r=" +  refreshCount);
						refreshCount++;
					}
				}, 200);
			}
		});
	}

	public void loadNotifications(String pageUrl) {
        	// the session cookie is kept out of the log
        	Log.d("jsonurl", cookie != null && !cookie.isEmpty() ? pageUrl.replace(cookie, "***") : pageUrl);
		// A refresh already shows the swipe spinner, so the progress view is animated only for
		// other loads.
		if (!refreshing) {
			progressView.startAnimation();
		}

		jsonRequest = new JsonObjectRequest(Request.Method.GET, pageUrl, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {

							Log.d("method from",response.toString());

							lastResponse = response.toString();


							JSONArray notifications = new JSONObject(lastResponse).getJSONArray("notifications");
							// optInt keeps the previous lastPage when "pages" is absent. lastPage
							// starts at 0, so if "pages" never arrives, scrolling reports the last
							// page instead of loading more.
							lastPage = response.optInt("pages", lastPage);


							for (int i = 0; i < notifications.length(); i++) {
								JSONObject notification = (JSONObject) notifications.get(i);
								PostItem item = new PostItem();
								item.setTitle(notification.getString("notification"));
								// The summary is the title with the colon and the two characters
								// after it dropped, and the last two characters cut off. For Tom:
								// "Hi there". the colon is at index 3, so the summary runs from
								// index 6 to 14, giving Hi there.
								item.setSummary(item.getTitle().substring(item.getTitle().indexOf(":") + 3, item.getTitle().toCharArray().length - 2));
								item.setId(notification.getString("post_id"));

								item.setViews(notification.getString("reason"));
                                // A reason of "message" becomes a "Notice" with a fixed image. Any
                                // other reason becomes a "Reply" and triggers a thumbnail request
                                // for its post.
                                if (item.getViews().equals("message")){
                                    item.setViews("Notice");
                                    item.setImageUrl("http://forum.example/app/notice.png");
                                }else{
                                    item.setViews("Reply");
                                    if (item.getId() != null) {
                                        fetchThumbnail(item, "https://forum.example/apixyzv1/get_post/?id=" + item.getId() + "&include=thumbnail");
                                    }
                                }
								item.setDate(notification.getString("time"));
								// Items are appended, so pages accumulate in the order their
								// responses arrive.
								notificationList.add(item);
							}

							adapter.notifyDataSetChanged();

							hasData = true;
							initialized = true;
							// Re-enables the scroll listener now that this page has arrived.
							canLoadMore = true;


							if (refreshing) {
								swipeRefresh.setRefreshing(false);
								refreshing = false;
							}
							// Once a later page has loaded, the progress footer is removed; the
							// scroll listener adds it back the next time the list comes to rest.
							if (nextPage > 2 && hasData && listView.getFooterViewsCount() != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
								listView.removeFooterView(footerView);
							}

							progressView.setVisibility(ProgressBar.GONE);
							errorLayout.setVisibility(RelativeLayout.GONE);

						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(getContext(),
									"Error: " + e.getMessage(),
									Toast.LENGTH_LONG).show();
							// A parse failure still ends any refresh, so the swipe spinner does
							// not keep running.
							swipeRefresh.setRefreshing(false);
							refreshing = false;
						}

					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyLog.d(logTag, "Error: " + error.getMessage());
				hasData = false;
				progressView.setVisibility(ProgressBar.GONE);
				errorLayout.setVisibility(RelativeLayout.VISIBLE);
				// Records the page to retry; nextPage was already increased past the page that failed.
				retryPage = nextPage - 1;
				swipeRefresh.setRefreshing(false);
				refreshing = false;
				// Paging from scrolling stays off until a load succeeds, for example after the
				// retry click or a refresh.
				canLoadMore = false;
			}
		});

		try {
			// When the fragment is detached, getActivity() is null and the request is dropped
			// without any message.
			VolleySingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(jsonRequest);
		} catch (NullPointerException e) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
