/*
 * Builds and updates the lifestream UI from GraphObject posts. createView picks a photo, link or
 * text layout for a post, and views can be cached per post id. loadDetails fills the
 * "lifestream_details" panel and remembers its body view in currentDetails. onChanged then
 * rebuilds that panel's likes and comments when the same post changes. onImageReady swaps in
 * thumbnails for cached views and the details view whose link.thumbnail matches the loaded URI.
 * getMainItem chooses among the main, empty-state and promo panels from the host's status.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.ImageListener;
import com.ralnerex.messenger.ImageRequest;
import com.ralnerex.messenger.MasterAccount;
import com.ralnerex.messenger.UiToolkit;

public final class LifestreamManager implements LifestreamListener, ImageListener {

    /**
     * Source of the post list, status, readiness and the app host used for UI managers and image
     * history.
     */
    private final LifestreamList host;

    private TabItem listener;

    /**
     * Body view of the open details panel; null means no details are shown, which hasDetails and
     * getCommentItem rely on.
     */
    private FeedItem currentDetails;

    /**
     * Post id to FeedItem. createView reads it to keep a post's thumbnail setting, and
     * onImageReady refreshes the entries.
     */
    private final Hashtable detailViews;

    private LifestreamManager(final LifestreamList host) {
        this.host = host;
        detailViews = new Hashtable();
    }

    /**
     * Clears the details panel, then adds the body, the likes bar and the comments panel in that
     * order before showing it. A lineCount of -1 lets createView reuse a cached view's thumbnail
     * choice.
     */
    public final void loadDetails(final GraphObject post, final TabItem listener) {
        setListener(listener);

        final MainScreen mainScreen = AppController.getInstance2().getViewManager();

        final StyledPanel item = mainScreen.findMainItem("lifestream_details");
        // Without this, repeated calls would stack old details under the new ones.
        item.removeAllChildren();

        final UiEventListener uiManager = AppController.getInstance2().getUiManager();

        final FeedItem itemBody = createView(post, uiManager, false, -1);
        itemBody.setFocusable(true);
        item.addChild(itemBody);

        final ToggleBar likeBar = new ToggleBar("likes", likeCountText(post), likeLabel(post),
                uiManager);
        // Ties the post to the bar so its event handling can find which post to like.
        likeBar.setDefaultAttribute(post);
        likeBar.setFocusable(true);
        likeBar.setTextColor(0x000000);
        likeBar.setHighlightColor(0xffffff);
        likeBar.setFontIndex(0);
        likeBar.setCentered(false);
        likeBar.setSelectable(false);
        likeBar.setShowBorder(false);

        item.addChild(likeBar);

        item.addChild(buildCommentsItem(post));

        // Set after building, so onChanged and onImageReady target only the completed view.
        currentDetails = itemBody;

        mainScreen.updatePanel("lifestream", "lifestream_details", true);
    }

    public final void clearDetails() {
        currentDetails = null;
        AppController.getInstance2().getViewManager().getProfileScreen().release();
    }


    public final boolean hasDetails() {
        return currentDetails != null;
    }

    public final FeedItem getItem() {
        return currentDetails;
    }

    /**
     * Acts only when the changed post equals the displayed one, by id, session and owner. It
     * rewrites the like texts and rebuilds the comment list in place.
     */
    public final void onChanged(final GraphObject post) {
        if (currentDetails != null && currentDetails.getPost().equals(post)) {
            final StyledPanel detailsPanel = AppController.getInstance2().getViewManager().
                    findMainItem(
                            "lifestream_details");

            final ToggleBar likeBar = (ToggleBar) detailsPanel.findChildByName("likes");
            if (likeBar != null) {
                likeBar.setFirstOption(likeCountText(post));
                likeBar.setSecondOption(likeLabel(post));
            }

            final ExpandablePanel commentsPanel = (ExpandablePanel) detailsPanel.findChildByName(
                    "comments");
            if (commentsPanel != null) {
                // Emptied first so fillComments does not add the comments a second time; true sets
                // auto-scroll on the last bubble.
                commentsPanel.resetContent();
                fillComments(post, commentsPanel, true);
                detailsPanel.layoutChildren();
            }

            AppController.getInstance2().getViewManager().updateSoftKeys();
        }
    }

    public final void onRefresh() {
    }

    /**
     * In details, returns the "comment" component only if it reports auto-scroll; otherwise it
     * returns null. Without details, the host's status notifier item is returned.
     */
    public final UiComponent getCommentItem() {
        UiComponent input;

        if (hasDetails()) {
            input = AppController.getInstance2().getViewManager().
                    findMainItem("lifestream_details").findComponent("comment");
            if (!(input != null && input.isAutoScroll())) {
                input = null;
            }
        } else {
            input = host.getStatusNotifier().getMainItem();
        }

        return input;
    }

    /**
     * Status 0 shows the main panel and status 4 shows the main panel with either the empty
     * message or a refresh button. Any other status fills the promo panel from status-specific
     * text keys, for example status 2 looks up "%TXT_PROMO_TITLE_2%". Only the promo branch
     * returns a component to focus, its button; the others return null.
     */
    public final UiComponent getMainItem() {
        TextItem2 focusedItem = null;

        final UiToolkit toolkit = UiToolkit.getInstance();
        final MainScreen mainScreen = AppController.getInstance2().getViewManager();
        final int status = LifestreamList.getStatusOf(host);

        if (status == 0) {
            mainScreen.updatePanel("lifestream", "lifestream_main", false);
        } else if (status == 4) {
            final StyledPanel lifestreamPanel = mainScreen.
                    findMainItem("lifestream_main");
            final UiComponent refreshBtn = lifestreamPanel.findChildByName("REFRESH");

            // When ready, the refresh button is replaced by the empty message once. When not
            // ready, a refresh button is added if none exists.
            if (host.isReady()) {
                if (lifestreamPanel.findChildByName("EMPTY_LIFESTREAM_MESSAGE") == null) {
                    if (refreshBtn != null) {
                        lifestreamPanel.removeChild(refreshBtn);
                    }

                    lifestreamPanel.addChild(new TextItem2("EMPTY_LIFESTREAM_MESSAGE",
                            toolkit.lookup("%TXT_LIFESTREAM_EMPTY%"),
                            LifestreamList.getHost(host).getUiManager(),
                            UiToolkit.getInstance()));
                }

            } else if (refreshBtn == null) {
                addRefreshButton(toolkit, lifestreamPanel);
            }

            mainScreen.updatePanel("lifestream", "lifestream_main", false);
        } else {
            final UiComponent promoPanel = mainScreen.
                    findMainItem("lifestream_promo");

            if (promoPanel != null) {
                final TextItem2 title = ((TextItem2) promoPanel.findChildByName("promo_title"));

                final TextItem2 content = ((TextItem2) promoPanel.findChildByName("promo_content"));

                title.setText(toolkit.
                        lookup("%TXT_PROMO_TITLE_" + status + "%"));

                content.setText(toolkit.
                        lookup("%TXT_PROMO_CONTENT_" + status + "%"));

                final TextItem2 btn = ((TextItem2) promoPanel.findChildByName("promo_btn"));
                btn.setText(
                        toolkit.lookup("%TXT_FB_PROMO_BUTTON_" + status + "%"));
                // The status rides on the button so its handler can tell which promo was chosen.
                btn.setDefaultAttribute(new Integer(status));
                focusedItem = btn;

                mainScreen.updatePanel("lifestream", "lifestream_promo", false);
            }
        }

        return focusedItem;
    }

    private void addRefreshButton(final UiToolkit toolkit, final StyledPanel lifestreamPanel) {
        final TextItem2 text = new TextItem2("REFRESH",
                toolkit.lookup("%TXT_REFRESH%"), LifestreamList.getHost(
                host).getUiManager(),
                UiToolkit.getInstance());
        text.setCentered(true);
        text.setStyle(6);
        text.setFocusable(true);
        text.setTextColor(0xffffff);
        text.setFontIndex(1);
        lifestreamPanel.addChild(text);
    }

    private UiComponent buildCommentsItem(final GraphObject post) {
        final UiToolkit uiToolkit = UiToolkit.getInstance();

        final ExpandablePanel container = new ExpandablePanel("comments", "`ifacebook_comments_icon` " +
                uiToolkit.lookup("%TXT_COMMENTS%"), true, false,
                AppController.getInstance2().getUiManager());
        // Starts at zero; fillComments sets the real count.
        container.setItemCount(0);

        fillComments(post, container, false);

        return container;
    }

    /**
     * Reads comments.comment[0], [1] and so on until a body is missing, then shows the larger of
     * comments_count and the loaded count. For example, comments_count 7 with 2 loaded shows 7,
     * and 0 with 2 loaded shows 2. The flag goes to setAutoScroll of the last bubble: false from
     * the first build, true from onChanged.
     */
    private void fillComments(final GraphObject post, final ExpandablePanel container,
            final boolean skipLineCount) {
        int i = 0;
        ChatBubble lastComment = null;

        int commentCount = post.getInt("comments_count", 0);

        String comment = post.getField("comments.comment[" + i + "].body");
        while (comment != null) {
            lastComment = buildComment(i, post, AppController.getInstance2().getUiManager());
            container.addChild(lastComment);

            comment = post.getField("comments.comment[" + ++i + "].body");
        }

        if (lastComment != null) {
            lastComment.setAutoScroll(skipLineCount);
        }

        if (commentCount <= i) {
            commentCount = i;
        }

        // The input and the post button always follow the loaded comments.
        addCommentFooter(container, post);

        if (commentCount > 0) {
            container.setItemCount(commentCount);
        }
    }

    /**
     * Returns null for an empty URL; otherwise the label gets whatever image the history gives for
     * the request, which onImageReady can later replace.
     */
    private ImageLabel buildThumbnail(final String url, final String imageType,
            final UiEventListener parent) {
        ImageLabel image = null;

        if (Utils.isNotEmpty(url)) {
            final ImageRequest imageRequest = new ImageRequest(imageType, url);
            final Image icon = LifestreamList.getHost(host).getHistory().getImageForRequest(imageRequest);
            image = new ImageLabel("", icon, "", parent);
        }

        return image;
    }

    private static String likeLabel(final GraphObject post) {
        return UiToolkit.getInstance().lookup(post.isLiked() ? "%TXT_UNLIKE%" : "%TXT_LIKE%");
    }

    /**
     * Like icon marker plus likes_count, defaulting to 0, for example "`ifacebook_like_icon` 3".
     */
    private static String likeCountText(final GraphObject post) {
        return "`ifacebook_like_icon` " + post.getInt("likes_count", 0);
    }

    public final TabItem getListener() {
        return listener;
    }

    public final void setListener(final TabItem listener) {
        this.listener = listener;
    }

    public final FeedItem getCachedView(final String id) {
        return ((FeedItem) detailViews.get(id));
    }

    public final void cacheView(final String id, final FeedItem view) {
        detailViews.put(id, view);
    }

    public final void uncacheView(final String id) {
        detailViews.remove(id);
    }

    public final void clearCache() {
        detailViews.clear();
    }

    /**
     * Handles only "_thumb" requests. Matching cached list views are rebuilt single-line and laid
     * out only while the lifestream is shown; the details view is rebuilt multiline and always
     * laid out.
     */
    public final void onImageReady(final ImageRequest imageRequest, final Image image,
            final boolean hit) {
        if ("_thumb".equals(imageRequest.getType())) {
            for (final Enumeration e = host.getItems().elements(); e.hasMoreElements();) {
                final GraphObject post = (GraphObject) e.nextElement();
                final FeedItem item = getCachedView(post.getId());
                if (item != null && matchesThumbnail(imageRequest, post)) {
                    updateThumbnail(item, post.getType(), false,
                            LifestreamList.getHost(host).getViewManager().isLifestreamShown());
                }
            }

            // Read once so the null check and the update use the same view.
            final FeedItem currentDetails1 = this.currentDetails;
            if (currentDetails1 != null) {
                final GraphObject post = currentDetails1.getPost();
                if (matchesThumbnail(imageRequest, post)) {
                    updateThumbnail(currentDetails1, post.getType(), true, true);
                }
            }
        }
    }

    /**
     * A request without a URI never matches.
     */
    private static boolean matchesThumbnail(final ImageRequest imageRequest, final GraphObject post) {
        return imageRequest.getUri() != null &&
                imageRequest.getUri().equals(post.getField("link.thumbnail"));
    }

    /**
     * Rebuilds the item's components from its post, keeping its thumbnail setting. Layout runs
     * under the app lock so it does not interleave with other UI work holding that lock.
     */
    private void updateThumbnail(final FeedItem item, final String type,
            final boolean multiline, final boolean refresh) {
        if ("photo".equals(type)) {
            item.setItems(buildPhotoItems(item.getPost(),
                    thumbnailSize(multiline), AppController.getInstance2().getUiManager(), multiline,
                    item.isSkipThumbnail())
            );
        } else {
            item.setItems(buildLinkItems(item.getPost(),
                    thumbnailSize(multiline), AppController.getInstance2().getUiManager(),
                    item.isSkipThumbnail()));
        }

        if (refresh) {
            synchronized (AppController.getLock()) {
                item.layoutChildren();
            }
        }
    }

    /**
     * Multiline views get -1, meaning no fixed line cap beyond the long-text rule, and list rows
     * get 2 lines.
     */
    private static int thumbnailSize(final boolean multiline) {
        return multiline ? -1 : 2;
    }

    /**
     * A missing or unparsable comment date falls back to the current time.
     */
    private static ChatBubble buildComment(final int i, final GraphObject post,
            final UiEventListener parent) {
        final String comment = post.getField("comments.comment[" + i + "].body");
        final String commentor = post.getField("comments.comment[" + i + "].from.name");
        final long date = post.getLong("comments.comment[" + i + "].date",
                AppController.currentTimeMillis());

        final ChatBubble bubble = new ChatBubble(commentor, date, parent);
        bubble.addItem(buildTextItem(comment, -1, parent));

        return bubble;
    }

    /**
     * Photo type takes precedence, then a non-empty link.url, otherwise plain text. With lineCount
     * -1, a cached view's skip flag is reused so details match the list row; otherwise low-data
     * mode decides.
     */
    public final FeedItem createView(final GraphObject post, final UiEventListener parent,
            final boolean multiline, final int lineCount) {
        final String link = post.getField("link.url");

        final boolean skipThumbnail;

        if (lineCount == -1) {
            final FeedItem feedItem = getCachedView(post.getId());
            if (feedItem != null) {
                skipThumbnail = feedItem.isSkipThumbnail();
            } else {
                skipThumbnail = MasterAccount.isLowDataMode();
            }
        } else {
            skipThumbnail = MasterAccount.isLowDataMode();
        }

        FeedItem view;

        if (post.hasType("photo")) {
            view = createPhotoView(post, parent, multiline, lineCount, skipThumbnail);
        } else if (Utils.isNotEmpty(link)) {
            view = createLinkView(post, parent, multiline, lineCount, skipThumbnail);
        } else {
            view = createTextView(post, parent, multiline, lineCount, skipThumbnail);
        }

        return view;
    }

    /**
     * The last argument goes to buildPhotoItems' showThumbnail. Its multiline argument is derived
     * from lineCount == -1, not from the multiline parameter.
     */
    private FeedItem createPhotoView(final GraphObject post, final UiEventListener parent,
            final boolean multiline, final int lineCount, final boolean MUTLINE) {
        final FeedItem fi = new FeedItem(post, parent, multiline, MUTLINE);
        fi.setItems(buildPhotoItems(post, lineCount, parent, lineCount == -1, MUTLINE));

        return fi;
    }

    private static FeedItem createTextView(final GraphObject post, final UiEventListener parent,
            final boolean multiline, final int lineCount, final boolean skipThumbnail) {
        final FeedItem fi = new FeedItem(post, parent, multiline, skipThumbnail);
        // A missing body becomes "" so buildTextLabel gets a non-null string.
        final String text = Utils.nullToEmpty(post.getField("body"));
        fi.addItem(buildTextItem(text, lineCount, parent));

        return fi;
    }

    private FeedItem createLinkView(final GraphObject entry, final UiEventListener parent,
            final boolean multiline, final int lineCount, final boolean skipThumbnail) {
        final FeedItem fi = new FeedItem(entry, parent, multiline, skipThumbnail);
        fi.setItems(buildLinkItems(entry, lineCount, parent, skipThumbnail));

        return fi;
    }

    /**
     * When showThumbnail is true, a local camera placeholder replaces the fetched thumbnail; with
     * no link.thumbnail there is no image. Text is the body, or link.title if there is none. It
     * returns [text, image], either one alone, or null when both are absent.
     */
    private UiComponent[] buildPhotoItems(final GraphObject entry, final int lineCount,
            final UiEventListener parent, boolean multiline, boolean showThumbnail) {

        final String thumbnailUrl = entry.getField("link.thumbnail");

        ImageLabel image = null;

        if (thumbnailUrl != null) {
            if (showThumbnail) {
                final Image placeHolder = UiToolkit.getInstance().loadImage("camera_icon");
                image = new ImageLabel("", placeHolder, "", parent);
            } else {
                image = buildThumbnail(thumbnailUrl, "_thumb", parent);
            }
        }

        if (image != null) {
            image.setFixedLayout(false);
            image.setFocusable(false);
            image.setMaxLines(lineCount);
        }

        TextItem2 item = null;
        String text = entry.getField("body");
        if (text == null) {
            text = entry.getField("link.title");
        }

        if (Utils.isNotEmpty(text)) {
            item = buildTextLabel("", lineCount, text, parent, multiline || image == null);

            // The label only carries text when multiline or without an image, so single-line views
            // put the text on the image instead.
            if (!multiline && image != null) {
                image.setTextInternal(text, true);
            }
        }

        UiComponent[] parts;

        if (image != null && item != null) {
            parts = new UiComponent[] { item, image };
        } else if (image != null) {
            parts = new UiComponent[] { image };
        } else if (item != null) {
            parts = new UiComponent[] { item };
        } else {
            parts = null;
        }

        return parts;
    }

    /**
     * Named "lifestream_detail_text" and always multiline, so the text is always set.
     */
    private static UiComponent buildTextItem(final String text,
            final int lineCount, final UiEventListener parent) {
        return buildTextLabel("lifestream_detail_text", lineCount,
                text, parent, true);
    }

    /**
     * Uses the thumbnail label, assignable here because ImageLabel is a TextItem2, unless
     * thumbnails are skipped or the URL is empty; otherwise it uses a plain TextItem2. Link text
     * is link.title, or the URL if there is no title. A non-empty body adds a text label placed
     * before the link.
     */
    private UiComponent[] buildLinkItems(final GraphObject entry,
            final int lineCount, final UiEventListener parent, final boolean skipThumbnail) {
        final String text = Utils.nullToEmpty(entry.getField("body"));
        final String thumbnailUrl = entry.getField("link.thumbnail");
        final String url = entry.getField("link.url");
        String linkText = entry.getField("link.title");
        if (linkText == null) {
            linkText = url;
        }

        TextItem2 linkItem = skipThumbnail ? null : buildThumbnail(thumbnailUrl, "_thumb",
                parent);
        if (linkItem == null) {
            linkItem = new TextItem2("", "", parent, UiToolkit.getInstance());
        }

        // long link texts are limited to 5 lines when no line count is given
        int localLineCount = lineCount;
        if (linkText != null && lineCount == -1 && linkText.length() > 300) {
            localLineCount = 5;
        }

        linkItem.setMaxLines(localLineCount);

        if (linkText != null) {
            linkItem.setTextInternal(linkText, true);
        }

        linkItem.setFixedLayout(false);
        linkItem.setFocusable(false);
        // The link target is set even when link.url is missing, in which case it is null.
        linkItem.setLinkTarget(url);

        if (Utils.isNotEmpty(text)) {
            final TextItem2 textLabel = buildTextLabel("", lineCount, text, parent,
                    true);
            return new UiComponent[] { textLabel, linkItem };
        }

        return new UiComponent[] { linkItem };
    }

    /**
     * Text over 300 characters with lineCount -1 is capped at 5 lines, for example 450 characters
     * gives 5. Without multiline the label stays empty and the caller puts the text on the image
     * instead.
     */
    private static TextItem2 buildTextLabel(final String name, int lineCount, final String text,
            final UiEventListener parent,
            final boolean multiline) {
        final boolean shouldTruncate = text.length() > 300;
        if (text != null && lineCount == -1 && shouldTruncate) {
            lineCount = 5;
        }

        final TextItem2 textLabel = new TextItem2(name, "", parent, UiToolkit.getInstance());
        textLabel.setMaxLines(lineCount);

        if (text != null && multiline) {
            textLabel.setTextInternal(text, true);
        }

        textLabel.setFixedLayout(false);
        textLabel.setFocusable(false);

        return textLabel;
    }

    /**
     * Adds a separator, the "comment" input carrying the post, and a button carrying both the post
     * and that input, so its handler can read the typed text and its target.
     */
    private static void addCommentFooter(final ExpandablePanel container,
            final GraphObject post) {
        container.addChild(new StripeBar("", null));

        final UiToolkit uiToolkit = UiToolkit.getInstance();

        final InputItem input = new InputItem("comment", "", "",
                AppController.getInstance2().getUiManager(), UiToolkit.getInstance());
        input.setDefaultAttribute(post);
        input.setFocusable(true);
        input.setHint(uiToolkit.lookup("%TXT_ADD_A_COMMENT%"));
        container.addChild(input);

        final TextItem2 postCommentButton = new TextItem2("add_comment_button",
                uiToolkit.lookup("%TXT_COMMENT%"),
                AppController.getInstance2().getUiManager(), UiToolkit.getInstance());
        postCommentButton.setStyle(5);
        postCommentButton.setFocusable(true);
        postCommentButton.setAttribute("lifestream", post);
        postCommentButton.setAttribute("comment", input);

        container.addChild(postCommentButton);
    }

    /**
     * Package-level entry point that delegates to the private constructor.
     */
    LifestreamManager(final LifestreamList host, final byte unused) {
        this(host);
    }

}
