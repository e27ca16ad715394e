/*
 * Lists a site's comments page by page and lets the user post, reply to and delete them.
 * updateComments bumps the shared page counter and starts a CommentsLoader, which replaces the
 * list for page 1 or appends later pages. Scrolling to the end loads more while hasNextPage holds,
 * and pull-to-refresh refetches page 1 on a plain thread. Row taps and the reply button set
 * selectedCommentPosition and isCommentSelected, which decide whether a send is a reply. After an
 * add or delete, page drops to 0 so the next load starts over, and the adjusted comment count goes
 * back to the caller on back.
 */
package ru.renmevia.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectOnClickListener;
import com.danikula.aibolit.annotation.InjectService;
import com.danikula.aibolit.annotation.InjectView;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.List;

import ru.renmevia.R;
import ru.renmevia.SurfingService;
import ru.renmevia.RenmeviaApplication;
import ru.renmevia.components.PullToRefresh;
import ru.renmevia.components.SurfHeader;
import ru.renmevia.model.Comment;
import ru.renmevia.model.Site;
import ru.renmevia.transport.TransportException;
import ru.renmevia.ui.support.FontUtils;
import ru.renmevia.ui.support.HtmlTextView;
import ru.renmevia.ui.support.MutableListAdapter;
import ru.renmevia.ui.support.ProgressedAsyncTask;

public class CommentsActivity extends TrackedBaseActivity {
	public static final String KEY_SITE = "site";

	public static final String TRACK_CATEGORY = "CommentCategory";
	public static final String TRACK_ACTION_COMMENT_ADD = "CommentSave";
	
	@InjectView(R.id.header)
	private SurfHeader header;
	@InjectView(R.id.comment_list)
	private PullToRefresh listView;

	@InjectView(R.id.comment_edit)
	private EditText commentEdit;

	@InjectService
	private SurfingService surfingService;
	@InjectView(R.id.send_button)
	private Button sendButton;
	/**
	 * Its comment count is kept in step with adds and deletes and returned to the caller in
	 * onBackPressed.
	 */
	private Site site;
	private DisplayImageOptions options;
	private CommentAdapter adapter;
	/**
	 * First visible position recorded when a drag begins, compared on idle so more comments load
	 * only after a downward scroll.
	 */
	private int firstVisibleItemPrev;
	/**
	 * Stays false until a non-empty first page arrives and turns false again when a page comes
	 * back empty; it gates loading on scroll.
	 */
	private boolean hasNextPage;
	/**
	 * Shared page counter read by CommentsLoader while it runs in the background; updateComments
	 * increments it before each load, so it names the page being fetched.
	 */
	private int page;
	/**
	 * True while the editor is in reply mode, set by changeCommentPanel when it is given a
	 * non-empty name.
	 */
	private boolean isCommentSelected = false;
	/**
	 * Adapter position of the highlighted row, or UNSELECTED_COMMENT; rows are tagged with their
	 * position, so findViewWithTag can find the highlight again.
	 */
	private int selectedCommentPosition = UNSELECTED_COMMENT;

	private static final int UNSELECTED_COMMENT = -1;
	private float mScreenDensity;

	/**
	 * Toggles the row highlight. Example: with row 2 selected, tapping row 5 shows row 5's blue
	 * layer, hides row 2's and selects 5; tapping row 5 again hides it, sets the selection to -1
	 * and leaves reply mode.
	 */
	private AdapterView.OnItemClickListener listViewOnItemClickListener = new AdapterView.OnItemClickListener() {


		@Override
		public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
			boolean isSelectedClicked = isSelectedClicked(position);
			
			commentEdit.setFocusable(true);
			commentEdit.setSelection(commentEdit.length());
			listView.findViewWithTag(position).findViewById(R.id.blueLayout)
					.setVisibility(position != selectedCommentPosition ? View.VISIBLE : View.GONE);
			// The old row may have scrolled out of view, so its view is changed only when the tag
			// lookup finds it.
			if (!(selectedCommentPosition == UNSELECTED_COMMENT) && listView.findViewWithTag(selectedCommentPosition) != null) {
				listView.findViewWithTag(selectedCommentPosition).findViewById(R.id.blueLayout)
						.setVisibility(View.GONE);
			}
			if (!isSelectedClicked) {
				selectedCommentPosition = position;
			} else {
				selectedCommentPosition = UNSELECTED_COMMENT;
				isCommentSelected = false;
			}
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Aibolit.setInjectedContentView(this, R.layout.comments_activity);
		
		// Without a site there is nothing to show, so the activity closes before any view is set
		// up.
		this.site = (Site) getIntent().getSerializableExtra(KEY_SITE);
		if(site==null){
			finish();
			return;
		}

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreenDensity = dm.density;

		commentEdit.clearFocus();
		ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder().resetViewBeforeLoading().cacheOnDisc().cacheInMemory().build();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		adapter = new CommentAdapter();
		// page starts at 0 and updateComments increments it to 1 before the loader runs, so the
		// first load fetches page 1.
		adapter.updateComments(site.getShortUrl());
		listView.setAdapter(adapter);
		page = 1;

		findViewById(R.id.toHome_button).setVisibility(View.GONE);
		findViewById(R.id.toBack_button).setVisibility(View.VISIBLE);
		findViewById(R.id.right_button).setVisibility(View.GONE);
		findViewById(R.id.toBack_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		listView.getListView().setItemsCanFocus(true);

		listView.setOnRefreshListener(new PullToRefresh.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Fetches page 1 off the UI thread and posts the result back, because adapter and
				// view changes must run on the UI thread; an empty result keeps the current list
				// but still ends the refresh.
				new Thread(new Runnable() {
					List<Comment> newComments;

					@Override
					public void run() {
						try {
							newComments = surfingService.getComments(site.getShortUrl(), 1);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (newComments.size() > 0) {
										adapter.setObjects(newComments);
										hasNextPage = true;
										page = 1;
									}
									listView.onRefreshComplete();
								}

							});
						} catch (TransportException e) {
							e.printStackTrace();
							// On a transport failure the list stays as it is and the user sees a
							// no-connection notice; onRefreshComplete is still called so the
							// spinner stops.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Crouton.makeText(CommentsActivity.this, getResources().getString(R.string.no_internet_connection), Style.INFO).show();
									listView.onRefreshComplete();
								}
							});
						}
					}
				}).start();

			}
		});

		listView.setOnItemClickListener(listViewOnItemClickListener);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Records where a drag started, so the idle check below can tell a downward scroll
				// from an upward one.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					firstVisibleItemPrev = view.getFirstVisiblePosition();
				}
				// load the next page once the user has scrolled down to the last item
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Needs the user not to have scrolled up, the last adapter item to be visible
					// and hasNextPage to be set, so an empty page stops further requests.
					if (firstVisibleItemPrev <= view.getFirstVisiblePosition()
							&& view.getLastVisiblePosition() == adapter.getCount() - 1 && hasNextPage) {
						adapter.updateComments(site.getShortUrl());
					}
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
		listView.getListView().setDivider(getResources().getDrawable(R.drawable.lenta_divider_dravable));
		listView.getListView().setDividerHeight(1);
	}

	private void changeCommentPanel(String username) {
		if (username.equals("")) {
			isCommentSelected = false;
			sendButton.setText(username.equals("") ? "Отправить" : "Ответить");
			if (commentEdit.getText().length() > 0 && commentEdit.getText().charAt(0) == '@') {
				commentEdit.getText().delete(0, commentEdit.getText().toString().indexOf(',') + 2);
			}
		} else {
			isCommentSelected = true;
			commentEdit.requestFocusFromTouch();
			if (commentEdit.getText().length() > 0 && commentEdit.getText().charAt(0) == '@') {
				commentEdit.getText().delete(0, commentEdit.getText().toString().indexOf(',') + 2);
			}
			// A prefix is inserted only when a row is selected, and that row's highlight is hidden
			// because the prefix now marks the reply.
			if (!(selectedCommentPosition == UNSELECTED_COMMENT)) {
				listView.findViewWithTag(selectedCommentPosition).findViewById(R.id.blueLayout)
						.setVisibility(View.GONE);
				commentEdit.getText().insert(
						0,
						"@" + ((adapter.getObject(selectedCommentPosition)).getShortUser()).getLogin() + ", ");
			}
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.showSoftInput(commentEdit, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	private boolean isSelectedClicked(int position) {
		return position == selectedCommentPosition;
	}

	/**
	 * A reply needs a selected row, reply mode and a leading '@'. Otherwise the text is sent as a
	 * top-level comment with a null parent id. Empty text only shows a notice.
	 */
	@InjectOnClickListener(R.id.send_button)
	private void onSendButtonClick(View v) {
		if (commentEdit.getText().length() > 0) {
			String commentText = commentEdit.getText().toString();
			if (!(selectedCommentPosition == UNSELECTED_COMMENT) && isCommentSelected == true
					&& commentEdit.getText().charAt(0) == '@') {
				Comment selectedComment = adapter.getObject(selectedCommentPosition);
				// a reply is sent without its "@login," prefix
				if (commentText.indexOf(',') > 0) {
					// Keeps everything after the first comma, including the space, so "@bob, hi"
					// is sent as " hi".
					commentText = commentText.substring(commentText.indexOf(',') + 1);
				}
				new CommentAdder(site.getShortUrl(), commentText, selectedComment.getId()).execute();
			} else {
				new CommentAdder(site.getShortUrl(), commentText, null).execute();
			}
		} else if (commentEdit.getText().length() == 0) {
			Crouton.makeText(this, "Введите не пустой комментарий!", Style.INFO).show();
		}
	}

	@Override
	public void onBackPressed() {
		// The result must be set before super.onBackPressed finishes the activity; the caller
		// receives the updated count under comments_count.
		setResult(RESULT_OK, new Intent(getApplicationContext(), SurfPreviewActivity.class).putExtra(
				"comments_count", site.getCommentsCount()));
		super.onBackPressed();
		Log.d("on-back-presed", site.getCommentsCount() + "");
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Runs after onCreate has built the views, so the font reaches every view in the decor
		// tree.
		FontUtils.setHelveticaFont(this, (ViewGroup) getWindow().getDecorView());
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * Bolds characters 3 to 6 and sets the bold Helvetica face from the start up to the first
	 * space, which in rows built by getView covers the login. The text needs at least six
	 * characters and a space, or setSpan throws.
	 */
	public void setSpan(TextView text) {
		Spannable spantext = new SpannableString(text.getText());

		spantext.setSpan(new StyleSpan(Typeface.BOLD), 3, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spantext.setSpan(new CustomTypefaceSpan("", FontUtils.getHelveticaTypeface(this, "Bold")), 0, text.getText()
				.toString().indexOf(" "), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		text.setText(spantext);
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.setLogEvents(true);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private class CommentAdapter extends MutableListAdapter<Comment> {
		@InjectView(R.id.comment)
		private HtmlTextView comment;
		@InjectView(R.id.avatar)
		private ImageView avatar;
		

		public void updateComments(String shortUrl) {
			page++;
			new CommentsLoader(shortUrl).execute();
		}

		public String getUsername(int location) {
			Comment comment = getObject(location);
			return comment.getShortUser().getLogin();
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
		View commentView = convertView;
			
			 if (commentView == null) {
				 commentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment, null);
			 }
			
			// The position tag lets the click listener and changeCommentPanel find this row again;
			// a recycled view takes on the new position.
			commentView.setTag(position);
			Aibolit.doInjections(this, commentView);
			final Comment comment = getObject(position);
			// The stub colour shows behind the avatar until the image loads, and
			// resetViewBeforeLoading clears the previous row's image from a recycled view.
			avatar.setBackgroundColor(comment.getShortUser().getStubColor());
			imageLoader.displayImage(comment.getShortUser().getAvatar(), avatar, options);
			String user = comment.getShortUser().getLogin();
			user = "<font color='#3c3c3c'>" + user + "</font>";
			// Builds the login in grey, then "@parent, " for replies, then the text, so the first
			// space follows the login that setSpan makes bold.
			this.comment.setHtml(user
					+ (comment.getParentUser() == null ? " " : " @" + comment.getParentUser().getLogin() + ", ")
					+ (comment.getText()));

			this.comment.setTypeface(FontUtils.getHelveticaTypeface(CommentsActivity.this, "Light"));

			
			// The highlight shows only while no reply prefix has been typed, matching
			// changeCommentPanel, which hides it once the prefix is inserted.
			if (position == selectedCommentPosition
					&& (commentEdit.getText().length() == 0 || commentEdit.getText().charAt(0) != '@')) {
				commentView.findViewById(R.id.blueLayout).setVisibility(View.VISIBLE);
			} else {
				commentView.findViewById(R.id.blueLayout).setVisibility(View.GONE);
			}
			
			setSpan(this.comment);
			// Delete is offered only on the current user's own comments; CommentsLoader sets the
			// current user before any rows exist.
			if (comment
					.getShortUser()
					.getLogin()
					.equals(RenmeviaApplication.getInstance().getUserSession().getCurrentUser().getShortUser()
							.getLogin())) {
				commentView.findViewById(R.id.deleteComment).setVisibility(View.VISIBLE);
				commentView.findViewById(R.id.deleteComment).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int which) {      
						        switch (which){
						        case DialogInterface.BUTTON_POSITIVE:
						           // Passes the row position so CommentDeleter can drop that row
						           // from the list at once.
						           new CommentDeleter(site.getShortUrl(), comment.getId(), position).execute();
						            break;

						        case DialogInterface.BUTTON_NEGATIVE:
						            dialog.dismiss();
						            break;
						        }
						    }
						};
						AlertDialog.Builder builder = new AlertDialog.Builder(CommentsActivity.this);
						builder.setMessage("Ты хочешь удалить свой комментарий?").setPositiveButton("Да", dialogClickListener)
						    .setNegativeButton("Нет", dialogClickListener).show();
					}
				});
			} else {
				commentView.findViewById(R.id.deleteComment).setVisibility(View.GONE);
			}
			commentView.findViewById(R.id.replayComment).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Any non-empty string enters reply mode; the value itself is not used.
					changeCommentPanel("tmp");

				}
			});
			Log.i("+++", "+++");
			return commentView;
		}

		/**
		 * Reads the shared page field when it runs, not when it is created, so a change to page
		 * before execution changes which page is fetched.
		 */
		private class CommentsLoader extends ProgressedAsyncTask<Void, Void, List<Comment>> {
			private final String shortUrl;

			public CommentsLoader(String shortUrl) {
				super(CommentsActivity.this);
				this.shortUrl = shortUrl;
			}

			@Override
			protected List<Comment> executeInBackground(Void... params) throws Exception {
				// Loads the current user first if none is set, because getView compares each
				// comment's login with that user's.
				if (RenmeviaApplication.getInstance().getUserSession().getCurrentUser() == null) {
					RenmeviaApplication.getInstance().getUserSession()
							.setCurrentUser(surfingService.getUser(null));
				}
				return surfingService.getComments(shortUrl, page);
			}

			@Override
			protected void onAfterExecute(List<Comment> result) {
				listView.setVisibility(View.VISIBLE);
				listView.setEmptyView(findViewById(R.id.emptyView));

				// Page 1 replaces the list and turns paging back on, and later pages are appended.
				// An empty page turns paging off and, after 100 ms, focuses the editor and shows
				// the keyboard.
				if (result.size() > 0) {
					if (page == 1) {
						adapter.setObjects(result);
						hasNextPage = true;
					}
					if (page > 1) {
						adapter.addObjects(result);
					}
				} else {
					hasNextPage = false;
					commentEdit.postDelayed(new Runnable() {

						@Override
						public void run() {
							commentEdit.requestFocusFromTouch();
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.showSoftInput(commentEdit, InputMethodManager.SHOW_IMPLICIT);
						}
					}, 100);

				}
			}

		}
	}

	private class CommentAdder extends ProgressedAsyncTask<Void, Void, Comment> {

		private final String shortUrl;
		private final String commentText;
		private final String id;

		public CommentAdder(String shortUrl, String commentText, String id) {
			super(CommentsActivity.this);
			this.shortUrl = shortUrl;
			this.commentText = commentText;
			this.id = id;
		}

		@Override
		protected Comment executeInBackground(Void... params) throws Exception {
			return surfingService.addComment(shortUrl, commentText, id);
		}

		@Override
		protected void onAfterExecute(Comment result) {
			// Setting page to 0 makes updateComments increment it to 1, so the list reloads from
			// the first page and shows the new comment.
			page = 0;
			commentEdit.setText("");
			selectedCommentPosition = UNSELECTED_COMMENT;
			changeCommentPanel("");
			adapter.updateComments(shortUrl);
			site.setCommentsCount(site.getCommentsCount() + 1);
		}
	}
	private class CommentDeleter extends ProgressedAsyncTask<Void, Void, Comment> {

		private final String shortUrl;
		private final String id;
		private final int position;

		public CommentDeleter(String shortUrl, String id, int position) {
			super(CommentsActivity.this);
			this.shortUrl = shortUrl;
			this.id = id;
			this.position = position;
		}

		@Override
		protected Comment executeInBackground(Void... params) throws Exception {
			return surfingService.deleteComment(shortUrl, id);
		}

		@Override
		protected void onAfterExecute(Comment result) {
			// Same reset as in CommentAdder. The deleted row is also removed at once, before the
			// page-1 reload replaces the list.
			page = 0;
			commentEdit.setText("");
			selectedCommentPosition = UNSELECTED_COMMENT;
			changeCommentPanel("");
			adapter.updateComments(shortUrl);
			site.setCommentsCount(site.getCommentsCount() - 1);
			adapter.removeObject(position);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Applies a given Typeface object rather than a family name, for both drawing and measuring.
	 */
	public class CustomTypefaceSpan extends TypefaceSpan {
		private final Typeface newType;

		public CustomTypefaceSpan(String family, Typeface type) {
			super(family);
			newType = type;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			applyCustomTypeFace(ds, newType);
		}

		@Override
		public void updateMeasureState(TextPaint paint) {
			applyCustomTypeFace(paint, newType);
		}

		private void applyCustomTypeFace(Paint paint, Typeface tf) {
			Typeface old = paint.getTypeface();
			int oldStyle = old == null ? 0 : old.getStyle();

			// Style bits the old paint had but the new face lacks are simulated. Example: an old
			// BOLD (1) with a NORMAL face (0) gives fake = 1 & ~0 = 1, so fake bold is switched
			// on; a BOLD face gives 0, and nothing is faked.
			int fake = oldStyle & ~tf.getStyle();
			if ((fake & Typeface.BOLD) != 0) {
				paint.setFakeBoldText(true);
			}

			if ((fake & Typeface.ITALIC) != 0) {
				paint.setTextSkewX(-0.25f);
			}

			paint.setTypeface(tf);
		}
	}
}
