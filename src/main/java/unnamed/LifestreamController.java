package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.LifestreamSettings;
import com.ralnerex.messenger.UiTheme;

public final class LifestreamController implements LifestreamListener, com.ralnerex.messenger.ImageListener {
	
	private final Hashtable detailCache;
	private final LifestreamList owner;
	private FeedEntry currentDetail;
	private TabItem screen;
	
	/**
	 * Constructor.
	 * @param owner
	 */
	LifestreamController(LifestreamList owner) {
		this.owner = owner;
		this.detailCache = new Hashtable();
	}
	
	//**************************************************************************
	//***** Detail screen handling
	
	/**
	 * Opens the detail screen for the specified feed item.
	 * @param item
	 * @param screenItem
	 */
	public void open(FeedItem item, TabItem screenItem) {
		
		this.screen = screenItem;
		
		MainScreen uiController = com.ralnerex.messenger.Messenger.getInstance2().getUiController();
		UiComponent contactsPanel = uiController.findContactsItem("lifestream_details");
		contactsPanel.removeAllChildren();
		
		// Add feed entry component
		UiEventListener navigator = com.ralnerex.messenger.Messenger.getInstance2().getNavigator();
		FeedEntry detailComponent = createDetail(item, navigator, false, -1);
		detailComponent.setFocusable(true);
		contactsPanel.addChild(detailComponent);
		
		// Add the "Like" button
		TabBar likeButton = new TabBar("likes", likeIcon(item), likeLabel(item), navigator);
		likeButton.setItem(item);
		likeButton.setFocusable(true);
		likeButton.setTextColor(0x000000);
		likeButton.setBackground(0xFFFFFF);
		likeButton.setFontIndex(0);
		likeButton.disableCentering(false);
		likeButton.disableSelectionHighlight(false);
		likeButton.disableBorders(false);
		contactsPanel.addChild(likeButton);
		
		// Add the comment box
		UiTheme theme = UiTheme.getInstance();
		ExpandablePanel comments = new ExpandablePanel("comments", "`ifacebook_comments_icon` " + theme.getTextOrKey("%TXT_COMMENTS%"), true, false, navigator);
		comments.setItemCount(0);
		addComments(item, comments, false);
		contactsPanel.addChild(comments);
		
		//-----
		this.currentDetail = detailComponent;
		uiController.updateContactsPanel("lifestream", "lifestream_details", true);
	}
	
	/**
	 * Closes the detail screen.
	 */
	public void close() {
		this.currentDetail = null;
		MainScreen uiController = com.ralnerex.messenger.Messenger.getInstance2().getUiController();
		uiController.getStatusPanel().clear();
	}
	
	/**
	 * Checks if a detail screen is open.
	 * @return
	 */
	public boolean hasDetail() {
		return this.currentDetail != null;
	}
	
	/**
	 * Returns the detail component shown on the detail screen.
	 * @return
	 */
	public FeedEntry getDetail() {
		return this.currentDetail;
	}
	
	/**
	 * Overridden.
	 * @see unnamed.LifestreamListener#updateDetail(unnamed.FeedItem)
	 */
	public void updateDetail(FeedItem newItem) {
		
		FeedEntry detail = this.currentDetail;
		if (detail == null || !detail.getFeedItem().equals(newItem)) {
			return;
		}
		
		//-----
		MainScreen uiController = com.ralnerex.messenger.Messenger.getInstance2().getUiController();
		UiContainer contactsPanel = uiController.findContactsItem("lifestream_details");
		
		// Update the like button
		TabBar likeButton = (TabBar)contactsPanel.getChildByName("likes");
		if (likeButton != null) {
			likeButton.setLeftText(likeIcon(newItem));
			likeButton.setRightText(likeLabel(newItem));
		}
		
		// Update and layout the comments
		ExpandablePanel commentsBox = (ExpandablePanel)contactsPanel.getChildByName("comments");
		if (commentsBox != null) {
			commentsBox.refreshContent();
			addComments(newItem, commentsBox, true);
			contactsPanel.layoutChildren();
		}
		
		//-----
		uiController.refreshSoftKeys();
	}
	
	/**
	 * Overridden.
	 * @see unnamed.LifestreamListener#onReset()
	 */
	public void onReset() {
		
	}
	
	//**************************************************************************
	//***** Public Methods
	
	/**
	 * Returns the comment box.
	 * @return 
	 */
	public UiComponent getCommentBox() {
		UiComponent commentBox = null;
		if (this.hasDetail()) {
			MainScreen uiController = com.ralnerex.messenger.Messenger.getInstance2().getUiController();
			UiContainer contactsPanel = uiController.findContactsItem("lifestream_details");
			UiComponent component = contactsPanel.findChild("comment");
			if (component != null && component.isFitToParent()) {
				commentBox = component;
			}
		}
		else {
			commentBox = this.owner.getRefresher().buildHeaderItem();
		}
		return commentBox;
	}
	
	/**
	 * Populates the lifestream panel depending on its state.
	 * @return The promotion button if the promotion is shown, null otherwise.
	 */
	public UiComponent buildHeaderItem() {
		final LifestreamList owner = this.owner;
		UiComponent component = null;
		
		//-----
		UiTheme theme = UiTheme.getInstance();
		MainScreen uiController = com.ralnerex.messenger.Messenger.getInstance2().getUiController();
		UiComponent contactsPanel;
		
		//-----
		// 0 and 4 show the main panel, any other value shows the promotion
		int priority = LifestreamList.computePriority(owner);
		if (priority == 0) {
			uiController.updateContactsPanel("lifestream", "lifestream_main", false);
		}
		else if (priority == 4) {
			contactsPanel = uiController.findContactsItem("lifestream_main");
			//--- Add or remove the Refresh button
			UiComponent refreshItem = contactsPanel.getChildByName("REFRESH");
			if (owner.isLoaded() == false) {
				if (refreshItem == null) {
					TextItem refreshButton = new TextItem("REFRESH", theme.getTextOrKey("%TXT_REFRESH%"), LifestreamList.getApp(owner).getNavigator());
					refreshButton.setCentered(true);
					refreshButton.setMode(6);
					refreshButton.setFocusable(true);
					refreshButton.setColor(0xffffff);
					refreshButton.setFontSize(1);
					contactsPanel.addChild(refreshButton);
				}
			}
			else if (contactsPanel.getChildByName("EMPTY_LIFESTREAM_MESSAGE") == null) {
				if (refreshItem != null) {
					contactsPanel.removeChild(refreshItem);
				}
				TextItem messageItem = new TextItem("EMPTY_LIFESTREAM_MESSAGE", theme.getTextOrKey("%TXT_LIFESTREAM_EMPTY%"), LifestreamList.getApp(owner).getNavigator());
				contactsPanel.addChild(messageItem);
			}
			uiController.updateContactsPanel("lifestream", "lifestream_main", false);
		}
		else {
			if ((contactsPanel = uiController.findContactsItem("lifestream_promo")) != null) {
				//-----
				TextItem title = (TextItem)contactsPanel.getChildByName("promo_title");
				TextItem content = (TextItem)contactsPanel.getChildByName("promo_content");
				
				//-----
				title.setText(theme.getTextOrKey("%TXT_PROMO_TITLE_" + priority + "%"));
				content.setText(theme.getTextOrKey("%TXT_PROMO_CONTENT_" + priority + "%"));
				TextItem promoButton = (TextItem)contactsPanel.getChildByName("promo_btn");
				promoButton.setText(theme.getTextOrKey("%TXT_FB_PROMO_BUTTON_" + priority + "%"));
				promoButton.setAttribute(new Integer(priority));
				uiController.updateContactsPanel("lifestream", "lifestream_promo", false);
				component = promoButton;
			}
		}
		return component;
	}
	
	/**
	 * Adds the comments to the specified expandable panel.
	 * @param item
	 * @param commentsBox
	 * @param focus
	 */
	private void addComments(FeedItem item, final ExpandablePanel commentsBox, final boolean focus) {
		UiComponent lastComponent = null;
		
		// Try loading extended comments
		int maxComments = item.getInt("comments_count", 0);
		int i = 0;
		while (item.getExtra("comments.comment[" + i + "].body") != null) {
			final UiEventListener navigator = com.ralnerex.messenger.Messenger.getInstance2().getNavigator();
			String body = item.getExtra("comments.comment[" + i + "].body");
			String from = item.getExtra("comments.comment[" + i + "].from.name");
			long date = item.getLong("comments.comment[" + i + "].date", com.ralnerex.messenger.Messenger.currentTimeMillis());
			
			// Process the body. maxLines = -1, showAll = true
			TimestampBar timestampBar = new TimestampBar(from, date, navigator);
			UiComponent textItem = this.makeText(body, -1, navigator);
			timestampBar.setChildItem(textItem);
			lastComponent = timestampBar;
			commentsBox.addItem(lastComponent);
			i++;
		}
		
		//-----
		if (lastComponent != null) {
			lastComponent.setFitToParent(focus);
		}
		// Never report fewer comments than were loaded
		if (maxComments <= i) {
			maxComments = i;
		}
		commentsBox.addItem(new StripedBackground("", null));
		
		//-----
		UiTheme theme = UiTheme.getInstance();
		
		//-----
		LabeledTextField commentBox = new LabeledTextField("comment", "", "", com.ralnerex.messenger.Messenger.getInstance2().getNavigator());
		commentBox.setData(item);
		((UiComponent) commentBox).setFocusable(true);
		commentBox.setEmptyHint(theme.getTextOrKey("%TXT_ADD_A_COMMENT%"));
		commentsBox.addItem(commentBox);
		
		//-----
		TextItem commentButtons = new TextItem("add_comment_button", theme.getTextOrKey("%TXT_COMMENT%"), com.ralnerex.messenger.Messenger.getInstance2().getNavigator());
		commentButtons.setMode(5);
		commentButtons.setFocusable(true);
		commentButtons.setProperty("lifestream", item);
		commentButtons.setProperty("comment", commentBox);
		commentsBox.addItem(commentButtons);
		
		//-----
		if (maxComments > 0) {
			commentsBox.setItemCount(maxComments);
		}
	}
	
	/**
	 * Make the icon for the FeedEntry component.
	 * @param url
	 * @param region
	 * @param navigator
	 * @return
	 */
	private IconTextItem makeThumb(String url, String region, UiEventListener navigator) {
		IconTextItem thumb = null;
		if (TextUtils.isNotEmpty(url)) {
			LifestreamList owner = this.owner;
			Image image = LifestreamList.getApp(owner).getConnectionListener().loadImage(new com.ralnerex.messenger.ImageRequest(region, url));
			thumb = new IconTextItem("", image, "", navigator);
		}
		return thumb;
	}
	
	/**
	 * Returns the like button label.
	 * @param feedItem
	 * @return
	 */
	private static String likeLabel(FeedItem feedItem) {
		UiTheme theme = UiTheme.getInstance();
		String label = theme.getTextOrKey(feedItem.isLiked() ? "%TXT_UNLIKE%" : "%TXT_LIKE%");
		return label;
	}
	
	/**
	 * Returns the like icon followed by the like count.
	 * @param feedItem
	 * @return
	 */
	private static String likeIcon(FeedItem feedItem) {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("`ifacebook_like_icon` ").append(feedItem.getInt("likes_count", 0));
		return strBuf.toString();
	}
	
	/**
	 * Gets the screen.
	 * @return
	 */
	public TabItem getScreen() {
		return this.screen;
	}
	
	/**
	 * Sets the screen.
	 * @param screenItem
	 */
	public void setScreen(TabItem screenItem) {
		this.screen = screenItem;
	}
	
	/**
	 * Gets the detail component by id.
	 * @param postId
	 * @return
	 */
	public FeedEntry getDetailById(String postId) {
		return (FeedEntry)this.detailCache.get(postId);
	}
	
	/**
	 * Puts the detail component to the cache.
	 * @param postId
	 * @param detail
	 */
	public void putDetail(String postId, FeedEntry detail) {
		this.detailCache.put(postId, detail);
	}
	
	/**
	 * Removes the detail component from the cache.
	 * @param postId
	 */
	public void removeDetail(String postId) {
		this.detailCache.remove(postId);
	}
	
	/**
	 * Clears all detail components from the cache.
	 */
	public void clearDetails() {
		this.detailCache.clear();
	}
	
	//**************************************************************************
	//***** Implementation of the ImageListener interface
	
	/**
	 * Overriden.
	 * @see com.ralnerex.messenger.ImageListener#onThumbLoaded(com.ralnerex.messenger.ImageRequest, javax.microedition.lcdui.Image, boolean)
	 */
	public void onThumbLoaded(com.ralnerex.messenger.ImageRequest imageRequest, Image image, boolean complete) {
		
		//-----
		String type = imageRequest.getType();
		if ("_thumb".equals(type) == false) {
			return;
		}
		
		//-----
		FeedEntry detail;
		for (Enumeration items = this.owner.getItems().elements(); items.hasMoreElements();) {
			FeedItem item = (FeedItem) items.nextElement();
			if ((detail = this.getDetailById(item.getPostId())) != null) {
				if (matchesThumb(imageRequest, item)) {
					this.fillDetail(detail, item.getType(), false, LifestreamList.getApp(this.owner).getUiController().isLifestreamShown());
				}
			}
		}
		
		//-----
		if ((detail = this.currentDetail) != null) {
			FeedItem item = detail.getFeedItem();
			if (matchesThumb(imageRequest, item)) {
				this.fillDetail(detail, item.getType(), true, true);
			}
		}
	}
	
	/**
	 * Checks if the image request matches the thumbnail.
	 * @param imageRequest
	 * @param item
	 * @return
	 */
	private static boolean matchesThumb(com.ralnerex.messenger.ImageRequest imageRequest, FeedItem item) {
		if (imageRequest.getUrl() != null && imageRequest.getUrl().equals(item.getExtra("link.thumbnail"))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Fills the detail component. 
	 * @param detail
	 * @param type
	 * @param fit
	 * @param relayout
	 */
	private void fillDetail(FeedEntry detail, String type, boolean fit, boolean relayout) {
		// Populate components
		if ("photo".equals(type)) {
			detail.setItems(this.buildBody(detail.getFeedItem(), thumbAlign(fit), com.ralnerex.messenger.Messenger.getInstance2().getNavigator(), fit, detail.isLowDataMode()));
		}
		else {
			detail.setItems(this.buildLink(detail.getFeedItem(), thumbAlign(fit), com.ralnerex.messenger.Messenger.getInstance2().getNavigator(), detail.isLowDataMode()));
		}
		//-----
		if (relayout) {
			synchronized (com.ralnerex.messenger.Messenger.getLock()) {
				detail.layoutChildren();
			}
		}
	}
	
	/**
	 * Returns the max line count for the detail items: -1 when fitted, 2 otherwise.
	 * @param fit
	 * @return
	 */
	private static int thumbAlign(boolean fit) {
		if (fit) {
			return -1;
		}
		return 2;
	}
	
	//**************************************************************************
	//***** Detail building
	
	/**
	 * Creates the detail component from the feed item.
	 * @param feedItem
	 * @param navigator
	 * @param fit
	 * @param maxLines
	 * @return
	 */
	public FeedEntry createDetail(FeedItem feedItem, UiEventListener navigator, boolean fit, int maxLines) {
		// Get the link url
		final String pictureUrl = feedItem.getExtra("link.url");
		
		//-----
		FeedEntry feedEntry;
		boolean lowDataMode;
		if (maxLines == -1 && (feedEntry = this.getDetailById(feedItem.getPostId())) != null) {
			lowDataMode = feedEntry.isLowDataMode();
		}
		else {
			lowDataMode = LifestreamSettings.getInstance().isLowDataMode();
		}
		
		//-----
		if (feedItem.hasType("photo")) {
			// Photos
			feedEntry = new FeedEntry(feedItem, navigator, fit, lowDataMode);
			final UiComponent[] items = this.buildBody(feedItem, maxLines, navigator, maxLines == -1, lowDataMode);
			feedEntry.setItems(items);
		}
		else if (TextUtils.isNotEmpty(pictureUrl)) {
			// Links
			feedEntry = new FeedEntry(feedItem, navigator, fit, lowDataMode);
			final UiComponent[] items = this.buildLink(feedItem, maxLines, navigator, lowDataMode);
			feedEntry.setItems(items);
		}
		else {
			//-----
			feedEntry = new FeedEntry(feedItem, navigator, fit, lowDataMode);
			String body = feedItem.getExtra("body");
			
			//-----
			final UiComponent item = this.makeText(body, maxLines, navigator);
			feedEntry.setComponent(item);
		}
		
		//-----
		return feedEntry;
	}
	
	/**
	 * Creates the 'text item' based on the specified input parameters.
	 * @param body
	 * @param maxLines
	 * @param navigator
	 * @return
	 */
	private UiComponent makeText(String body, int maxLines, UiEventListener navigator) {
		UiComponent textItem = makeTextItem("lifestream_detail_text", maxLines, body, navigator, true);
		return textItem;
	}
	
	/**
	 * Creates and populates the FeedEntry component.
	 * @param feedItem
	 * @param maxLines
	 * @param navigator
	 * @param showAll
	 * @param isLowDataMode
	 * @return
	 */
	private UiComponent[] buildBody(FeedItem feedItem, int maxLines, UiEventListener navigator, boolean showAll, boolean isLowDataMode) {
		IconTextItem thumb = null;
		String thumbUrl = feedItem.getExtra("link.thumbnail");
		if (thumbUrl != null) {
			if (isLowDataMode) {
				thumb = new IconTextItem("", UiTheme.getInstance().getImage("camera_icon"), "", navigator);
			}
			else {
				thumb = this.makeThumb(thumbUrl, "_thumb", navigator);
			}
		}
		if (thumb != null) {
			thumb.setUsePrefixed(false);
			thumb.setFocusable(false);
			thumb.setMaxLines(maxLines);
		}
		
		//-----
		// Process body.
		String body = feedItem.getExtra("body");
		if (body == null) {
			body = feedItem.getExtra("link.title");
		}
		
		TextItem textItem = null;
		if (TextUtils.isNotEmpty(body)) {
			textItem = makeTextItem("", maxLines, body, navigator, showAll || thumb == null);
			if (!showAll && thumb != null) {
				thumb.setTextAndLayout(body, true);
			}
		}
		
		//-----
		UiComponent[] items;
		if (thumb != null && textItem != null) {
			items = new UiComponent[] {textItem, thumb};
		}
		else if (thumb != null) {
			items = new UiComponent[] {thumb};
		}
		else if (textItem != null) {
			items = new UiComponent[] {textItem};
		}
		else {
			items = null;
		}
		return items;
	}
	
	/**
	 * Creates the item based on the specified input parameters.
	 * @param feedItem
	 * @param maxLines
	 * @param navigator
	 * @param isLowDataMode
	 * @return
	 */
	private UiComponent[] buildLink(FeedItem feedItem, int maxLines, UiEventListener navigator, boolean isLowDataMode) {
		// Extract link data
		String body = feedItem.getExtra("body");
		String thumbUrl = feedItem.getExtra("link.thumbnail");
		String url = feedItem.getExtra("link.url");
		String attr = feedItem.getExtra("link.title");
		if (attr == null) {
			attr = url;
		}
		TextItem thumb = isLowDataMode ? null : this.makeThumb(thumbUrl, "_thumb", navigator);
		if (thumb == null) {
			thumb = new TextItem("", "", navigator);
		}
		
		//-----
		int maxLines2 = maxLines;
		if (attr != null && maxLines == -1 && attr.length() > 300) {
			maxLines2 = 5;
		}
		thumb.setMaxLines(maxLines2);
		//-----
		if (attr != null) {
			thumb.setTextAndLayout(attr, true);
		}
		thumb.setUsePrefixed(false);
		thumb.setFocusable(false);
		thumb.setHint(url);
		//-----
		UiComponent[] items;
		if (TextUtils.isNotEmpty(body)) {
			TextItem textItem = makeTextItem("", maxLines, body, navigator, true);
			items = new UiComponent[] {textItem, thumb};
		}
		else {
			items = new UiComponent[] {thumb};
		}
		return items;
	}
	
	/**
	 * Creates and populates the text item.
	 * @param id
	 * @param maxLines
	 * @param body
	 * @param navigator
	 * @param showAll
	 * @return
	 */
	private static TextItem makeTextItem(String id, int maxLines, String body, UiEventListener navigator, boolean showAll) {
		boolean showDetail = body != null && body.length() > 300;
		int maxLines2 = maxLines;
		if (body != null && maxLines == -1 && showDetail) {
			maxLines2 = 5;
		}
		TextItem textItem = new TextItem(id, "", navigator);
		textItem.setMaxLines(maxLines2);
		//-----
		if (body != null && showAll) {
			textItem.setTextAndLayout(body, true);
		}
		textItem.setUsePrefixed(false);
		textItem.setFocusable(false);
		return textItem;
	}
	
}
