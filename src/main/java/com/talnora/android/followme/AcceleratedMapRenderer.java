/*
 * Draws an interactive floor map with libGDX and turns touch gestures into camera moves and taps
 * that it reports to the owning fragment. The map has a background image (split into tiles when it
 * is larger than the GPU texture limit), watermark images, rectangular and polygon booths with
 * fitted captions and logos, exit icons, an animated route, notes and start/end labels. Callers
 * hand in data through the setters, and render() turns it into GPU objects as it becomes
 * available: first the background and camera, then watermarks and per-booth render records, then
 * each layer from back to front. The gesture callbacks and render() share per-frame animation
 * state (route focus, zoom-on-point, fling inertia), and interaction is disabled while an
 * animation runs. Booth text is laid out again only on a throttled schedule after zooming, or when
 * a booth newly comes into view.
 */
package com.talnora.android.followme;

import android.graphics.RectF;
import android.util.Log;
import android.util.Pair;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.PolygonRegion;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.EarClippingTriangulator;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.ShortArray;
import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.MapNote;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.MapRouteNode;
import com.talnora.android.followme.DataTypes.Place;
import com.talnora.android.followme.DataTypes.PlaceWatermark;
import com.talnora.android.followme.DataTypes.Point;
import com.talnora.android.followme.DataTypes.ThemeVariable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Acts both as the libGDX application (create, resize, render, dispose) and as the listener of its
 * own gesture detector, so all camera and input state lives in one object. World coordinates are
 * background-image pixels with y pointing up. Map data coordinates are converted with (value -
 * offset) * backgroundImageScale and then flipped against the image height.
 */
public class AcceleratedMapRenderer extends ApplicationAdapter implements GestureDetector.GestureListener
{

    /**
     * Context key passed to SyncEngine.localizeString for the three label strings.
     */
    private static final String CAPTION_CONTEXT = "Maps";

    /**
     * Wraps the stock GestureDetector only to receive touchUp, which GestureListener does not
     * expose; the renderer needs it to count lifted fingers for fling handling.
     */
    private class MapDetector extends GestureDetector
    {
        public MapDetector(
            GestureListener listener)
        {
            super(listener);
        }

        public MapDetector(
            float halfTapSquareSize,
            float tapCountInterval,
            float longPressDuration,
            float maxFlingDelay,
            GestureListener listener)
        {
            super(halfTapSquareSize, tapCountInterval, longPressDuration, maxFlingDelay, listener);
        }

        @Override
        public boolean touchUp(
            int x,
            int y,
            int pointer,
            int button)
        {
            // The renderer's finger count is lowered before super.touchUp runs, because the
            // detector reports a fling from inside touchUp and fling() only acts once mTouchPoints
            // has reached zero.
            AcceleratedMapRenderer.this.touchUp(x, y, pointer, button);
            return super.touchUp(x, y, pointer, button);
        }

        @Override
        public boolean touchUp(
            float x,
            float y,
            int pointer,
            int button)
        {
            AcceleratedMapRenderer.this.touchUp(x, y, pointer, button);
            return super.touchUp(x, y, pointer, button);
        }
    }

    /**
     * One straight piece of the drawn route in world coordinates. startDist and endDist hold the
     * cumulative route length at each end, so a distance along the whole route can be mapped to a
     * segment plus an offset within it.
     */
    private class LineSegment
    {
        public Vector2 pointA;
        public Vector2 pointB;

        public float startDist = 0;
        public float endDist = 0;

        public LineSegment(
            Vector2 p1,
            Vector2 p2)
        {
            pointA = p1;
            pointB = p2;
        }

        public float getMagnitude()
        {
            return (float) Math.sqrt(Math.pow(pointA.x - pointB.x, 2) + Math.pow(pointA.y - pointB.y, 2));
        }

        /**
         * Returns the point that lies dist units from pointA toward pointB. Example: A=(0,0),
         * B=(3,4), dist 2.5 gives (1.5, 2). For dist outside 0..length it returns the shared
         * Vector2.Zero instead of a new vector.
         */
        public Vector2 getPointByDistance(
            float dist)
        {
            float m = getMagnitude();

            Vector2 vector;
            if (dist >= 0 && dist <= m)
            {
                Vector2 uv = getUnitVector();
                vector = new Vector2((uv.x * dist) + pointA.x, (uv.y * dist) + pointA.y);
            }
            else
            {
                vector = Vector2.Zero;
            }

            return vector;
        }

        public Vector2 getUnitVector()
        {
            Vector2 vector = getVector();
            float magnitude = getMagnitude();
            // A zero-length segment, where both ends are equal, yields Vector2.Zero instead of
            // dividing by zero.
            return 0 != magnitude ? new Vector2(vector.x / magnitude, vector.y / magnitude) : Vector2.Zero;
        }

        public Vector2 getVector()
        {
            return new Vector2(pointB.x - pointA.x, pointB.y - pointA.y);
        }
    }

    /**
     * Per-booth render record: world-space rectangle, caption area, chosen colors, optional
     * polygon and logo, and the flags used to detect booths that have just become visible. It
     * reads camera and selection state from its owner and writes the owner's start/end render
     * booth fields while computing.
     */
    private class RenderBooth
    {
        public Booth booth;

        public float computedX;
        public float computedY;
        public float computedWidth;
        public float computedHeight;

        public float captionX;
        public float captionY;
        public float captionWidth;
        public float captionHeight;

        public Color backgroundColor = new Color();
        public Color foregroundColor = new Color();
        public Color borderColor = new Color();

        /**
         * Text scale and caption chosen at the last layout. Frames that skip layout reuse them,
         * and markTextUnrendered clears both.
         */
        public Float lastTextScale = null;
        public String lastRenderedText = null;

        public PolygonRegion polygon;

        private BoundingBox mBounds;

        public float[] polygonVertices;

        /**
         * Copies of the this-frame flags, made by commitRenderState at the end of each frame;
         * boothNeedsContentUpdate reads them to spot booths that were not drawn before.
         */
        public boolean wasRenderedLastFrame = false;
        public boolean wasTextRenderedLastFrame = false;
        public boolean wasContentRenderedThisFrame = false;

        public TextureRegion boothImage = null;

        /**
         * Set by markRendered/markTextRendered and cleared only by
         * markUnrendered/markTextUnrendered. They are not reset each frame, so they stay true for
         * as long as the booth stays visible.
         */
        private boolean mRenderedThisFrame = false;
        private boolean mRenderedTextThisFrame = false;

        private float mBgScale;
        private float mBgHeight;
        private float mOffsetX;
        private float mOffsetY;
        private AcceleratedMapRenderer mOwner;

        private List<Point> mPolyPoints = new Vector<Point>();

        /**
         * The logo is loaded before computeValues runs. computeValues depends on the owner's
         * selection sets and theme colors already being in place.
         */
        public RenderBooth(
            Booth b,
            float bgScale,
            float offsetX,
            float offsetY,
            float bgHeight,
            AcceleratedMapRenderer owner)
        {
            booth = b;
            mBgScale = bgScale;
            mBgHeight = bgHeight;
            mOffsetX = offsetX;
            mOffsetY = offsetY;
            mOwner = owner;

            // Load the image, if possible.
            loadImage();

            computeValues();
        }

        /**
         * Disposes the logo texture, the only GPU resource the record owns. The polygon's fill
         * texture belongs to the owner and is left alone.
         */
        public void cleanup()
        {
            booth = null;
            polygon = null;
            if (null != boothImage)
            {
                boothImage.getTexture().dispose();
                boothImage = null;
            }
            mOwner = null;
            mBounds = null;
            lastRenderedText = null;
            lastTextScale = null;
            backgroundColor = null;
            foregroundColor = null;
            borderColor = null;
        }

        /**
         * A booth is drawable when its backgroundColor is not -2 and its bounding box lies at
         * least partly inside the camera frustum. Otherwise its render flags are cleared, so it
         * counts as newly visible when it comes back into view.
         */
        public boolean canRender()
        {
            boolean result = false;

            if (booth.backgroundColor == -2)
            {
                markUnrendered();
            }
            else if (!mOwner.mCamera.frustum.boundsInFrustum(mBounds))
            {
                markUnrendered();
            }
            else
            {
                result = true;
            }
            return result;
        }

        public boolean canRenderText()
        {
            boolean result = false;

            if (canRender())
            {
                // A booth with no full caption, required caption or number never gets text.
                if (booth.requiredCaption == null && booth.fullCaption == null && booth.number == null)
                {
                    // If this booth has no text, its text can never be rendered.
                    markTextUnrendered();
                }
                // Minimum size for text is 48 screen pixels in each dimension.
                else if (computedWidth / mOwner.mWorldToScreenFactor < 48 ||
                         computedHeight / mOwner.mWorldToScreenFactor < 48)
                {
                    markTextUnrendered();
                }
                else
                {
                    result = true;
                }
            }

            return result;
        }

        public void markUnrendered()
        {
            mRenderedThisFrame = false;
            markTextUnrendered();
        }

        public void markTextUnrendered()
        {
            mRenderedTextThisFrame = false;
            lastTextScale = null;
            lastRenderedText = null;
        }

        public void markRendered()
        {
            mRenderedThisFrame = true;
        }

        /**
         * Drawing text implies the booth itself was drawn. It also sets
         * wasContentRenderedThisFrame, which commitRenderState clears again.
         */
        public void markTextRendered()
        {
            markRendered();
            mRenderedTextThisFrame = true;
            wasContentRenderedThisFrame = true;
        }

        /**
         * Called once per frame for each booth after all drawing, from updateBoothState, so the
         * next frame can compare against this one.
         */
        public void commitRenderState()
        {
            wasRenderedLastFrame = mRenderedThisFrame;
            wasTextRenderedLastFrame = mRenderedTextThisFrame;
            wasContentRenderedThisFrame = false;
        }

        /**
         * Loads the logo from the path that ImageCaching.localPathForURL gives for the booth's
         * image URL, and only when that file exists. Any previous logo texture is disposed before
         * the new one is created. Exceptions are handed to FMApplication.handleSilentException
         * instead of propagating.
         */
        public void loadImage()
        {
            if (null != booth && null != booth.image)
            {
                String file = ImageCaching.localPathForURL(mFragment.getActivity(), booth.image, true);
                if (null != file)
                {
                    FileHandle f = new FileHandle(file);
                    if (f.exists())
                    {
                        if (null != boothImage)
                        {
                            boothImage.getTexture().dispose();
                        }
                        try
                        {
                            boothImage = new TextureRegion(new Texture(f));
                        }
                        catch (Exception ex)
                        {
                            FMApplication.handleSilentException(ex);
                        }
                    }
                }
            }
        }

        /**
         * Converts the booth's map bounds to world space. x = (boundsX - offsetX) * scale; y is
         * flipped against the background height and then lowered by the booth height, so computedY
         * is the bottom edge. Example: boundsX 150, offsetX 50, scale 2 gives x 200. boundsY 100,
         * offsetY 0, height 20 and bgHeight 1000 give 1000 - 200 - 40 = 760.
         */
        public void computeValues()
        {
            computedX = (booth.boundsX - mOffsetX) * mBgScale;
            computedY = mBgHeight - ((booth.boundsY - mOffsetY) * mBgScale);
            computedWidth = booth.boundsWidth * mBgScale;
            computedHeight = booth.boundsHeight * mBgScale;
            computedY -= computedHeight;

            // Selected booths are highlighted.
            boolean isSelected = false;
            boolean isBookmarked = false;
            boolean isFiltered = false;
            boolean isVisited = false;

            // The start and end booths are matched here by object identity, and the match also
            // records this record on the owner for label drawing. setupRenderBooths matches them
            // separately by rowid.
            if (mOwner.mStartBooth == booth)
            {
                mOwner.mInitialRenderBooth = this;
                isSelected = true;
            }

            if (mOwner.mEndBooth == booth)
            {
                mOwner.mDestinationRenderBooth = this;
                isSelected = true;
            }

            if (null != booth.exhibitorIds)
            {
                if (null != mOwner.mSelectedExhibitor && booth.exhibitorIds.contains(mOwner.mSelectedExhibitor))
                {
                    isSelected = true;
                }

                for (String serverId : booth.exhibitorIds)
                {
                    if (null != mOwner.mBookmarks && mOwner.mBookmarks.contains(serverId))
                    {
                        isBookmarked = true;
                    }

                    if (null != mOwner.mFilters && mOwner.mFilters.contains(serverId))
                    {
                        isFiltered = true;
                    }

                    if (null != mOwner.mVisited && mOwner.mVisited.contains(serverId))
                    {
                        isVisited = true;
                    }

                    // Stops scanning exhibitor ids once all three flags are set, because later ids
                    // cannot change the result.
                    if (isBookmarked && isFiltered && isVisited)
                    {
                        break;
                    }
                }
            }

            // Color priority: selected, then filtered, then visited, then bookmarked, then the
            // booth's own positive background color, then the room theme for type "room", then the
            // normal booth theme. Each branch takes new Color copies of the owner's theme colors,
            // so the record never holds the shared objects.
            if (isSelected)
            {
                backgroundColor = new Color(mOwner.mBoothHighlightedBg);
                foregroundColor = new Color(mOwner.mBoothHighlightedFg);
                borderColor = new Color(mOwner.mBoothHighlightedBorder);
            }
            else if (isFiltered)
            {
                backgroundColor = new Color(mOwner.mBoothFilteredBg);
                foregroundColor = new Color(mOwner.mBoothFilteredFg);
                borderColor = new Color(mOwner.mBoothFilteredBorder);
            }
            else if (isVisited)
            {
                backgroundColor = new Color(mOwner.mBoothVisitedBg);
                foregroundColor = new Color(mOwner.mBoothVisitedFg);
                borderColor = new Color(mOwner.mBoothVisitedBorder);
            }
            else if (isBookmarked)
            {
                backgroundColor = new Color(mOwner.mBoothFavoritedBg);
                foregroundColor = new Color(mOwner.mBoothFavoritedFg);
                borderColor = new Color(mOwner.mBoothFavoritedBorder);
            }
            else if (booth.backgroundColor > 0)
            {
                // The booth's own color is converted with Color.argb8888ToColor after a fixed
                // constant is added to it. The foreground and border still come from the normal
                // booth theme.
                String hexVal = Integer.toHexString(booth.backgroundColor);
                Color.argb8888ToColor(backgroundColor, -16777216 + Integer.parseInt(hexVal, 16));

                foregroundColor = new Color(mOwner.mBoothNormalFg);
                borderColor = new Color(mOwner.mBoothNormalBorder);
            }
            else if (booth.type.equals("room"))
            {
                backgroundColor = new Color(mOwner.mRoomNormalBg);
                foregroundColor = new Color(mOwner.mRoomNormalFg);
                borderColor = new Color(mOwner.mRoomNormalBorder);
            }
            else
            {
                backgroundColor = new Color(mOwner.mBoothNormalBg);
                foregroundColor = new Color(mOwner.mBoothNormalFg);
                borderColor = new Color(mOwner.mBoothNormalBorder);
            }

            // This axis-aligned box drives frustum culling, tap hit-testing and focus zoom. For
            // polygon booths it is the rectangle from the booth's bounds, not one built from the
            // points.
            mBounds = new BoundingBox(
                    new Vector3(computedX, computedY, 0),
                    new Vector3(computedX + computedWidth, computedY + computedHeight, 0));

            // Polygon geometry is built only for non-rectangular booths that list points. Without
            // points, polygon stays null and the polygon pass skips the booth.
            if (!booth.isRectangular && null != booth.points && booth.points.size() != 0)
            {
                polygonVertices = new float[booth.points.size() * 2];
                mPolyPoints.clear();

                for (int i = 0; i < booth.points.size(); i++)
                {
                    Point p = booth.points.get(i);

                    Point polyPoint = new Point(
                            (p.x - mOffsetX) * mBgScale,
                            mBgHeight - ((p.y - mOffsetY) * mBgScale));

                    polygonVertices[i * 2] = polyPoint.x;
                    polygonVertices[i * 2 + 1] = polyPoint.y;

                    mPolyPoints.add(polyPoint);
                }

                // Ear clipping turns the outline into triangle indices so PolygonSpriteBatch can
                // fill concave shapes. The region uses the owner's 1x1 white texture, which is
                // tinted with backgroundColor at draw time.
                ShortArray tris = mOwner.mTriangulator.computeTriangles(polygonVertices);

                polygon = new PolygonRegion(
                        new TextureRegion(mOwner.mPolyFill),
                        polygonVertices,
                        tris.toArray());

                // For polygon booths the caption rectangle comes from Booth.getCaptionRect, given
                // the bounding rectangle and the converted outline; rectangular booths use their
                // full bounds instead.
                RectF captionRect =	booth.getCaptionRect(new RectF(computedX, computedY, computedX + computedWidth, computedY + computedHeight), mPolyPoints);
                captionX = captionRect.left;
                captionY = captionRect.top;
                captionWidth = captionRect.width();
                captionHeight = captionRect.height();
            }
        }

        /**
         * Runs the cheap bounding-box test first. For a non-rectangular booth, a hit inside the
         * box is then confirmed with Booth.pointIsInside against the converted outline.
         */
        public boolean isTapped(
            Vector3 pt)
        {
            boolean boundsContained = mBounds.contains(pt);

            if (!booth.isRectangular)
            {
                if (boundsContained)
                {
                    boundsContained = booth.pointIsInside(new Point(pt.x, pt.y), mPolyPoints);
                }
                else
                {
                    boundsContained = false;
                }
            }

            return boundsContained;
        }
    }

    /**
     * A watermark image placed in its map rectangle, converted to world space the same way as
     * booths and letterboxed to keep the image's aspect ratio. Construction records a display stat
     * through the PlaceWatermark and loads the texture from the image cache.
     */
    private class RenderWatermark
    {
        public PlaceWatermark watermark;
        public TextureRegion texture;
        public float x;
        public float y;
        public float w;
        public float h;
        public BoundingBox bounds;

        public RenderWatermark(PlaceWatermark mark)
        {
            watermark = mark;

            // Without a place or a background image, the record keeps zero geometry and null
            // bounds, and getWatermarkAt skips it.
            if (null != mark && null != mPlace && null != mBackgroundImage)
            {
                x = (mark.x - mPlace.offsetX) * mPlace.backgroundImageScale;
                // Flips against the image height and subtracts the scaled height so y is the
                // bottom edge, matching the booth conversion.
                y = mBackgroundImage.getHeight() - ((mark.y - mPlace.offsetY) * mPlace.backgroundImageScale) - (mark.height * mPlace.backgroundImageScale);
                w = mark.width * mPlace.backgroundImageScale;
                h = mark.height * mPlace.backgroundImageScale;

                bounds = new BoundingBox(new Vector3(x, y, 0), new Vector3(x + w, y + h, 0));

                mark.logSponsorLogoDisplayedStat(AcceleratedMapRenderer.this.mFragment.getContext());

                // setPosition needs the texture size, so it runs only after a successful load.
                // Otherwise x, y, w and h stay as the full mark rectangle while texture stays
                // null, and nothing is drawn.
                if (loadTexture())
                {
                    setPosition();
                }
            }
        }

        public void cleanup()
        {
            if (null != texture)
            {
                texture.getTexture().dispose();
                texture = null;
            }
        }

        /**
         * Returns true only when a cached file exists and the texture was created. Exceptions are
         * printed and reported as not loaded.
         */
        private boolean loadTexture()
        {
            boolean loaded = false;
            try
            {
                String file = ImageCaching.localPathForURL(mFragment.getActivity(), watermark.getImageURL(), true);
                if (null != file)
                {
                    FileHandle f = new FileHandle(file);
                    if (f.exists())
                    {
                        if (null != texture)
                        {
                            texture.getTexture().dispose();
                        }
                        texture = new TextureRegion(new Texture(f));
                        loaded = true;
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return loaded;
        }

        /**
         * Fits the image inside bounds, keeping its aspect ratio, and centers it; factor is the
         * larger of the width ratio and the height ratio. Example: bounds 200x100 and image
         * 400x100 give factor 2, a size of 200x50, and y moved up by 25. bounds itself is not
         * updated, so taps still use the full mark rectangle.
         */
        private void setPosition()
        {
            float aw = bounds.getWidth(); // Available width
            float ah = bounds.getHeight(); // Available height
            float iw = texture.getTexture().getWidth(); // Image width
            float ih = texture.getTexture().getHeight(); // Image height

            float factor = Math.max(iw / aw, ih / ah);

            w = iw / factor;
            h = ih / factor;

            x += ((aw - w) / 2);
            y += ((ah - h) / 2);
        }
    }

    /**
     * Milliseconds to wait after a pinch step before booth text is laid out again; zoom() reloads
     * mBoothContentUpdate with this value.
     */
    private static final int BOOTH_CONTENT_UPDATE_INTERVAL = 150;
    /**
     * Seconds between diagnostic log dumps.
     */
    private static final int DIAGNOSTIC_DUMP_INTERVAL = 5;

    private static final int BOOTH_RENDER_UPDATE_COUNT = 1;

    private SpriteBatch mBatch;
    private ShapeRenderer mShapeRenderer;
    private PolygonSpriteBatch mPolyRenderer;

    private OrthographicCamera mCamera;

    private float mTimeBeforeDiagnostics = DIAGNOSTIC_DUMP_INTERVAL;

    private boolean mLandscape = false;
    private float mLastWidth = 0;
    private float mLastHeight = 0;
    /**
     * Camera size is the visible world height. refreshCamera derives the width from the aspect
     * ratio and clamps the size to mMinCameraSize..mMaxCameraSize.
     */
    private float mCameraSize = 100;
    /**
     * World units per screen pixel (camera size divided by screen height). Used throughout to keep
     * icons, lines and text at a constant on-screen size.
     */
    private float mWorldToScreenFactor = 1.0f;
    private float mMinCameraSize = 10;
    private float mMaxCameraSize = 100;
    /**
     * mLastZoomDistance detects a new pinch (a changed initialDistance), and mZoomStartingScale
     * holds the camera size at the start of that pinch.
     */
    private float mLastZoomDistance = 0;
    private float mZoomStartingScale = 100;
    /**
     * When true, the next refreshCamera fits the whole map instead of applying the current size.
     * It is set each time a background is loaded.
     */
    private boolean mFitOnNextResize = false;
    private boolean mEnforceBounds = true;
    /**
     * Values handed in through cameraRestarted and applied by checkCameraRestart during the next
     * render.
     */
    private boolean mCameraRestarted = false;
    private float mRestartX;
    private float mRestartY;
    private float mRestartCamSize;

    private BitmapFont mFont = null;

    /**
     * Path of a background file waiting to be loaded. checkBackgroundImage reloads from it every
     * frame while it is non-null and the file exists; gesture handlers set it to null.
     */
    private String mNextTextureImage = null;
    private Pixmap mBackgroundImage = null;
    private Texture mBackgroundTexture = null;
    /**
     * Used instead of mBackgroundTexture when the image exceeds mMaxTextureSize. The keys are the
     * world x and y of each tile's bottom-left corner.
     */
    private Map<Pair<Integer, Integer>, Texture> mBackgroundTiles = null;
    private Texture mPolyFill = null;

    private EarClippingTriangulator mTriangulator = new EarClippingTriangulator();

    /**
     * mBoothContentUpdateEnabled arms the text layout countdown held in mBoothContentUpdate, in
     * milliseconds. mZooming suppresses booth text drawing until that countdown fires.
     */
    private boolean mBoothContentUpdateEnabled = true;
    private boolean mZooming = false;
    private float mBoothContentUpdate = 250;

    private Texture mExitBackground = null;

    private Texture mRoutePointer = null;

    /**
     * Screen and world positions of the pinch midpoint, recorded by pinch(); zoom() keeps that
     * world point under that screen point.
     */
    private Vector3 mZoomTargetScreenPoint = Vector3.Zero;
    private Vector3 mZoomCenterPoint = Vector3.Zero;

    private Texture mIconPinBubble = null;
    private Texture mIconPinNote = null;

    private Texture mBubbleArrow = null;

    /**
     * Replaced by Utils.getMaxTextureSize in initialize. Backgrounds larger than this in either
     * dimension are split into tiles.
     */
    private int mMaxTextureSize = 2048;

    /**
     * Cleared while the route focus or zoom-on-point animations run; gestures are ignored while it
     * is false.
     */
    private boolean mInteractionEnabled = true;
    private boolean mShowYouAreHere = false;
    private boolean mShowStartAndEnd = false;

    private MapRoute mRoute = null;
    private boolean mFocusRoute = false;

    private Map<String, ThemeVariable> mVariableMap;

    private String mSelectedExhibitor;
    private String mSelectedBooth;

    private HashSet<String> mBookmarks;
    private HashSet<String> mVisited;
    private HashSet<String> mFilters;

    private Booth mStartBooth;
    private Booth mEndBooth;

    private Color mMapBackgroundColor = new Color(Color.WHITE);
    private Color mBoothNormalBg = new Color();
    private Color mBoothNormalFg = new Color();
    private Color mBoothNormalBorder = new Color();
    private Color mBoothHighlightedBg = new Color();
    private Color mBoothHighlightedFg = new Color();
    private Color mBoothHighlightedBorder = new Color();
    private Color mBoothFavoritedBg = new Color();
    private Color mBoothFavoritedFg = new Color();
    private Color mBoothFavoritedBorder = new Color();
    private Color mBoothFilteredBg = new Color();
    private Color mBoothFilteredFg = new Color();
    private Color mBoothFilteredBorder = new Color();
    private Color mBoothVisitedBg = new Color();
    private Color mBoothVisitedFg = new Color();
    private Color mBoothVisitedBorder = new Color();
    private Color mRoomNormalBg = new Color();
    private Color mRoomNormalFg = new Color();
    private Color mRoomNormalBorder = new Color();
    private Color mRouteColor = new Color();

    private int mBoothNormalBorderPx;
    private int mBoothHighlightedBorderPx;
    private int mBoothFavoritedBorderPx;
    private int mBoothFilteredBorderPx;
    private int mBoothVisitedBorderPx;
    private int mRoomNormalBorderPx;

    private BoundingBox mRouteBounds = null;
    /**
     * Route geometry built by drawRoute on the first frame after setRoute: segments with
     * cumulative distances, the total length, and three staggered pointer clocks that cycle over
     * mRouteTraversalDuration seconds.
     */
    private List<LineSegment> mRouteSegments = new Vector<LineSegment>();
    private float mRouteDistance = 0;
    private float[] mRouteTraversalTimes = new float[3];
    private float mRouteTraversalDuration = 0;

    private Vector<MapExit> mMapExits = new Vector<MapExit>();

    /**
     * Set by setBoothDefinitions. setupRenderBooths builds the render records once the background
     * image is loaded, because its height is needed.
     */
    private boolean mRenderBoothsRequireSetup = false;

    private Place mPlace = null;
    private Booth[] mBoothDefs = null;

    /**
     * Rectangular and polygon booths are kept in separate lists because different renderers fill
     * them.
     */
    private List<RenderBooth> mRectBooths = new Vector<RenderBooth>();
    private List<RenderBooth> mPolyBooths = new Vector<RenderBooth>();

    /**
     * Cleared during route focus so the booth text countdown cannot run.
     */
    private boolean mAllowBoothContentUpdates = true;

    /**
     * Route focus animation state. mTime counts elapsed seconds and is null before the animation
     * starts; the last applied eased values let each frame move only by the difference.
     */
    private Float mTime = null;
    private float mTotalTime = .75f; // Duration of focus transition in seconds
    private Vector3 mLastTranslateValue = null;
    private Vector3 mTranslate = null;
    private float mCameraSizeDiff = 0;
    private float mLastCameraValue = 0;

    /**
     * Route focus waits mFocusCountdownToStart seconds, counted over frames, before it starts
     * animating.
     */
    private boolean mFocusStarted = false;
    private float mFocusCountdownToStart = 1;

    private List<PlaceWatermark> mWatermarks;
    private List<RenderWatermark> mRenderMarks;

    private HashMap<String, MapNote> mMapNotes;

    private boolean mStopped = false;

    private Long mMoveNoteId = null;

    private RenderBooth mInitialRenderBooth = null;
    private RenderBooth mDestinationRenderBooth = null;

    private boolean mFocusOnInitialBooth = false;

    private HashMap<String, Texture> mOtherTextures = new HashMap<String, Texture>();

    private String mYouAreHereString = null;
    private String mStartString = null;
    private String mEndString = null;

    /**
     * Set after a route focus finishes so that resize() refocuses the route; any tap, pan or zoom
     * clears it.
     */
    private boolean mCenterRouteOnResize = false;
    /**
     * Whether camera clamping applies during the route focus animation. Only resize() sets it, and
     * a finished focus clears it.
     */
    private boolean mEnforecBoundsWhileFocusing = false;

    /**
     * World point where a half-transparent note pin is shown until removeGhostNote is called.
     */
    private Vector3 mGhostNoteDrop = null;

    /**
     * Fling velocity as scaled by setFling. render() applies it over FLING_DURATION seconds
     * through an eased fraction, moving by the change in that fraction each frame.
     */
    private Vector2 mFling = new Vector2(0, 0);

    private final float FLING_DURATION = 1.5f;

    private float mFlingRemaining = 0;

    /**
     * Fingers currently down, as counted by touchDown and touchUp; fling() only starts inertia
     * when this is zero.
     */
    private int mTouchPoints = 0;

    private float mLastFlingFactor = 0;

    private boolean mZoomingOnPoint = false;

    /**
     * Zoom-on-point animation state: elapsed seconds (counted once mZoomDelay has run out), the
     * total translation and size change, and the last eased values applied.
     */
    private Float mZoomTime = null;
    private float mZoomDuration = 0;
    private Vector3 mZoomTranslate = null;
    private Vector3 mLastZoomTranslateValue = null;
    private float mLastZoomCameraValue = 0;
    private float mZoomCameraSizeDiff = 0;
    private float mZoomDelay = 0;

    /**
     * Timer that delays tap handling by 400 ms to tell single taps from double taps; mTapCount
     * counts the taps seen before it fires.
     */
    private Timer mTapTimer = null;
    private int mTapCount = 0;

    private AcceleratedMapFragment mFragment;
    private AcceleratedMapWrapperFragment mWrapper;


    public AcceleratedMapRenderer(AcceleratedMapFragment frag, AcceleratedMapWrapperFragment wrapper)
    {
        mFragment = frag;
        mWrapper = wrapper;
    }

    /**
     * After this call render() returns at once on every frame; nothing in the class resets the
     * flag.
     */
    public void stop()
    {
        mStopped = true;
    }

    /**
     * Reads the theme variables once and fills the shared Color fields in place with themed or
     * default values, so RenderBooth records computed later copy the themed colors. It also loads
     * the localized label strings and the device texture size limit.
     */
    private void initialize()
    {
        mVariableMap = SyncEngine.getThemeVariables(mFragment.getActivity());

        setThemeColor(mMapBackgroundColor, "map-bg", 0xFFFFFFFF);

        setThemeColor(mBoothNormalBg, "booth-normal-bg", 0xFFFFA500);
        setThemeColor(mBoothNormalFg, "booth-normal-fg", 0xFF000000);
        setThemeColor(mBoothNormalBorder, "booth-normal-border", 0xFF000000);
        mBoothNormalBorderPx = getThemeSize("booth-normal-border-thickness", 1);

        setThemeColor(mBoothHighlightedBg, "booth-highlighted-bg", 0xFFE90000);
        setThemeColor(mBoothHighlightedFg, "booth-highlighted-fg", 0xFF000000);
        setThemeColor(mBoothHighlightedBorder, "booth-highlighted-border", 0xFF000000);
        mBoothHighlightedBorderPx = getThemeSize("booth-highlighted-border-thickness", 1);

        setThemeColor(mBoothFavoritedBg, "booth-favorited-bg", 0xFFFFEE2C);
        setThemeColor(mBoothFavoritedFg, "booth-favorited-fg", 0xFF000000);
        setThemeColor(mBoothFavoritedBorder, "booth-favorited-border", 0xFF000000);
        mBoothFavoritedBorderPx = getThemeSize("booth-favorited-border-thickness", 1);

        setThemeColor(mBoothFilteredBg, "booth-filtered-bg", 0xFFC14401);
        setThemeColor(mBoothFilteredFg, "booth-filtered-fg", 0xFF000000);
        setThemeColor(mBoothFilteredBorder, "booth-filtered-border", 0xFF000000);
        mBoothFilteredBorderPx = getThemeSize("booth-filtered-border-thickness", 1);

        setThemeColor(mBoothVisitedBg, "booth-visited-bg", 0xFF34E200);
        setThemeColor(mBoothVisitedFg, "booth-visited-fg", 0xFF000000);
        setThemeColor(mBoothVisitedBorder, "booth-visited-border", 0xFF000000);
        mBoothVisitedBorderPx = getThemeSize("booth-visited-border-thickness", 1);

        setThemeColor(mRoomNormalBg, "room-normal-bg", 0xFFFFA500);
        setThemeColor(mRoomNormalFg, "room-normal-fg", 0xFF000000);
        setThemeColor(mRoomNormalBorder, "room-normal-border", 0xFF000000);
        mRoomNormalBorderPx = getThemeSize("room-normal-border-thickness", 1);

        // The route color comes from SyncEngine.colorNamed and is OR-ed with 0xFF000000, which
        // forces the alpha byte to full.
        Color.argb8888ToColor(mRouteColor, SyncEngine.colorNamed(mFragment.getContext(), "routeColor", android.graphics.Color.argb(0xff, 0x1a, 0xb5, 0x1a)) | 0xFF000000);

        mYouAreHereString = SyncEngine.localizeString(mWrapper.getActivity(), "You Are Here", "You Are Here", CAPTION_CONTEXT);
        mStartString = SyncEngine.localizeString(mWrapper.getActivity(), "Start", "Start", CAPTION_CONTEXT);
        mEndString = SyncEngine.localizeString(mWrapper.getActivity(), "End", "End", CAPTION_CONTEXT);

        mMaxTextureSize = Utils.getMaxTextureSize();
    }

    /**
     * A theme value is parsed by android.graphics.Color.parseColor, which throws
     * IllegalArgumentException on an unparseable string. A missing map or key keeps the default.
     * The target Color is updated in place.
     */
    protected void setThemeColor(
        Color color,
        String key,
        int defaultValue)
    {
        int clr = defaultValue;

        if (null != mVariableMap)
        {
            ThemeVariable variable = mVariableMap.get(key);
            if (variable != null)
            {
                clr = android.graphics.Color.parseColor(variable.value);
            }
        }

        Color.argb8888ToColor(color, clr);
    }

    /**
     * A missing map or key returns defaultValue. A present value must be a decimal integer, or
     * Integer.valueOf throws NumberFormatException.
     */
    protected int getThemeSize(String key, int defaultValue)
    {
        int size = defaultValue;

        if (null != mVariableMap)
        {
            ThemeVariable var = mVariableMap.get(key);
            if (null != var)
            {
                size = Integer.valueOf(var.value);
            }
        }

        return size;
    }

    /**
     * A null place is ignored and the previous one is kept. The background URL is stored as the
     * next image path, and render() loads it once that path exists as a file.
     */
    public void setPlace(
        Place place)
    {
        if (null != place)
        {
            mPlace = place;

            mNextTextureImage = place.backgroundImageURL;
        }
    }

    /**
     * Render records are not built here; a later render builds them through setupRenderBooths.
     */
    public void setBoothDefinitions(
        Booth[] booths)
    {
        mBoothDefs = booths;

        mRenderBoothsRequireSetup = true;
    }

    /**
     * These sets are held by reference. They affect booth colors only when
     * RenderBooth.computeValues runs, either when records are built or through
     * refreshRenderBooths.
     */
    public void setBookmarks(
        HashSet<String> bookmarks)
    {
        mBookmarks = bookmarks;
    }

    public void setVisited(
        HashSet<String> visited)
    {
        mVisited = visited;
    }

    public void setFilters(
        HashSet<String> filters)
    {
        mFilters = filters;
    }

    /**
     * Start and end booths are matched when render records are built or recomputed; these setters
     * alone change nothing already computed.
     */
    public void setStartBooth(
        Booth b)
    {
        mStartBooth = b;
    }

    public void setEndBooth(
        Booth b)
    {
        mEndBooth = b;
    }

    /**
     * Exits accumulate until clear(). drawMapExits draws an exit only when its checkTexture
     * returns true.
     */
    public void addMapExit(
        MapExit e)
    {
        mMapExits.add(e);
    }

    public void setSelectedExhibitor(
        String e)
    {
        mSelectedExhibitor = e;
    }

    public void setSelectedBooth(
        String b)
    {
        mSelectedBooth = b;
    }

    public void setMoveNoteId(
        Long id)
    {
        mMoveNoteId = id;
    }

    /**
     * Dropping mRouteBounds and the segments makes the next drawRoute rebuild the geometry, the
     * bounds and the pointer timing. A non-null route also requests the focus animation.
     */
    public void setRoute(
        MapRoute r)
    {
        mRoute = r;
        mRouteBounds = null;
        mRouteSegments.clear();
        if (null != mRoute)
        {
            mFocusRoute = true;
        }
    }

    public void setWatermarks(
        List<PlaceWatermark> watermarks)
    {
        mWatermarks = watermarks;
    }

    public void setMapNotes(
            HashMap<String, MapNote> notes)
    {
        mMapNotes = notes;
    }

    public void setShowYouAreHere(
        boolean val)
    {
        mShowYouAreHere = val;
    }

    public void setShowStartAndEnd(
        boolean val)
    {
        mShowStartAndEnd = val;
    }

    /**
     * Coordinates are in world units. drawMapNotes draws the pin centered horizontally, with its
     * bottom edge at y.
     */
    public void setGhostNote(
        float x,
        float y)
    {
        mGhostNoteDrop = new Vector3(x, y, 0);
    }

    public void removeGhostNote()
    {
        mGhostNoteDrop = null;
    }

    /**
     * checkBoothFocus honors this on the next frame, unless a route focus is pending, in which
     * case the request is dropped.
     */
    public void focusOnInitialBooth()
    {
        mFocusOnInitialBooth = true;
    }

    /**
     * Disposes everything and recreates the renderers, font, textures and gesture detector. Place
     * and booth definitions are cleared, so they must be set again.
     */
    public void reset()
    {
        clear();

        initRenderer();
    }

    /**
     * Ends any batch or shape renderer that is still drawing before disposing it. Booth records,
     * watermarks and exits are cleaned up and their lists emptied, and the place and booth
     * definitions are dropped as well.
     */
    public void clear()
    {
        if (null != mBatch)
        {
            if (mBatch.isDrawing())
            {
                mBatch.end();
            }
            mBatch.dispose();
            mBatch = null;
        }

        if (null != mShapeRenderer)
        {
            if (mShapeRenderer.isDrawing())
            {
                mShapeRenderer.end();
            }
            mShapeRenderer.dispose();
            mShapeRenderer = null;
        }

        if (null != mPolyRenderer)
        {
            if (mPolyRenderer.isDrawing())
            {
                mPolyRenderer.end();
            }
            mPolyRenderer.dispose();
            mPolyRenderer = null;
        }

        disposeBackground();

        mPlace = null;
        mBoothDefs = null;

        if (null != mPolyFill)
        {
            mPolyFill.dispose();
            mPolyFill = null;
        }

        if (null != mFont)
        {
            mFont.dispose();
            mFont = null;
        }

        if (null != mRectBooths)
        {
            for (RenderBooth b : mRectBooths)
            {
                b.cleanup();
            }
            mRectBooths.clear();
        }

        if (null != mPolyBooths)
        {
            for (RenderBooth b : mPolyBooths)
            {
                b.cleanup();
            }
            mPolyBooths.clear();
        }

        for (MapExit e : mMapExits)
        {
            e.cleanup();
        }

        mRouteBounds = null;
        mRouteSegments.clear();

        if (null != mRenderMarks)
        {
            for (RenderWatermark rm : mRenderMarks)
            {
                rm.cleanup();
            }
        }

        if (null != mRoutePointer)
        {
            mRoutePointer.dispose();
            mRoutePointer = null;
        }

        if (null != mIconPinBubble)
        {
            mIconPinBubble.dispose();
            mIconPinBubble = null;
        }

        if (null != mIconPinNote)
        {
            mIconPinNote.dispose();
            mIconPinNote = null;
        }

        if (null != mBubbleArrow)
        {
            mBubbleArrow.dispose();
            mBubbleArrow = null;
        }

        mRenderMarks = null;

        mWatermarks = null;

        mInitialRenderBooth = null;
        mDestinationRenderBooth = null;

        if (null != mOtherTextures && mOtherTextures.size() > 0)
        {
            for (Texture t : mOtherTextures.values())
            {
                t.dispose();
            }
            mOtherTextures.clear();
        }

        mMapExits.clear();
    }

    /**
     * Frees the CPU pixmap, the single texture and every tile. A null mBackgroundImage afterward
     * makes the tap lookups and several draw passes return early.
     */
    private void disposeBackground()
    {
        if (null != mBackgroundImage)
        {
            mBackgroundImage.dispose();
            mBackgroundImage = null;
        }

        if (null != mBackgroundTexture)
        {
            mBackgroundTexture.dispose();
            mBackgroundTexture = null;
        }

        if (null != mBackgroundTiles && mBackgroundTiles.size() > 0)
        {
            for (Texture tile : mBackgroundTiles.values())
            {
                tile.dispose();
            }
            mBackgroundTiles = null;
        }
    }

    /**
     * Called by libGDX on shutdown. It releases GPU resources through clear and then drops the
     * fragment references.
     */
    @Override
    public void dispose()
    {
        clear();

        mFragment = null;
        mWrapper = null;

        super.dispose();
    }

    @Override
    public void create()
    {
        initRenderer();
    }

    /**
     * Order matters here. The theme values from initialize are needed before any booth record is
     * computed, and checkBackgroundImage creates the camera the first time a background file is
     * available. Installing the MapDetector as input processor routes all touches to this object.
     */
    public void initRenderer()
    {
        mBatch = new SpriteBatch();
        mShapeRenderer = new ShapeRenderer();

        mPolyRenderer = new PolygonSpriteBatch();

        initialize();

        // The font's page texture is loaded separately so it can use linear filtering, which keeps
        // text smooth when it is scaled with the map.
        Texture fontText = new Texture(Gdx.files.internal("roboto_0.png"));
        fontText.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        mFont = new BitmapFont(
                Gdx.files.internal("roboto.fnt"),
                new TextureRegion(fontText),
                false);

        MapDetector detector = new MapDetector(this);

        // The detector counts taps closer together than 0.5 s as a multi-tap.
        detector.setTapCountInterval(0.5f);

        Gdx.input.setInputProcessor(detector);

        checkBackgroundImage();

        // A 1x1 white texture serves as the fill for polygons and label boxes; drawing tints it
        // with the batch color.
        Pixmap polyPixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        polyPixmap.setColor(Color.WHITE);
        polyPixmap.fill();
        mPolyFill = new Texture(polyPixmap);
        polyPixmap.dispose();

        mExitBackground = getRoundedRectangle(100, 100, 10);

        mRoutePointer = new Texture(Gdx.files.internal("map_pointer.png"));

        mIconPinBubble = new Texture(Gdx.files.internal("icon-pin-bubble.png"));
        mIconPinNote = new Texture(Gdx.files.internal("icon-pin-note.png"));

        mBubbleArrow = new Texture(Gdx.files.internal("bubble-arrow.png"));
    }

    /**
     * Runs every frame from render. While mNextTextureImage is non-null and names an existing
     * file, it disposes the old background, reloads the pixmap and schedules a fit-to-map.
     * Gestures and booth focus set the path to null, which ends the reloading.
     */
    private void checkBackgroundImage()
    {
        if (null != mNextTextureImage)
        {
            FileHandle f = new FileHandle(mNextTextureImage);
            if (f.exists())
            {
                disposeBackground();
                mBackgroundImage = new Pixmap(f);

                // An image within the limit in both dimensions becomes a single texture; otherwise
                // it is cut into square tiles of size mMaxTextureSize.
                if (mMaxTextureSize >= mBackgroundImage.getHeight() && mMaxTextureSize >= mBackgroundImage.getWidth())
                {
                    mBackgroundTexture = new Texture(mBackgroundImage);
                }
                else
                {
                    // Split the image into tiles no larger than the maximum texture size.
                    mBackgroundTiles = new HashMap<>();

                    // textureOffset equals the image height minus the tile size, up to float
                    // rounding. Tile row y is placed at world y = textureOffset - y, so the
                    // image's top edge lands at world y = height. Example: height 5000 and tile
                    // 2048 give offset 2952, with tile rows drawn at 2952, 904 and -1144; the part
                    // of the last tile beyond the image falls below y 0.
                    int textureOffset = (int) (mMaxTextureSize * (((float) mBackgroundImage.getHeight() / (float) mMaxTextureSize) - 1));
                    for (int y = 0; y < mBackgroundImage.getHeight(); y += mMaxTextureSize)
                    {
                        for (int x = 0; x < mBackgroundImage.getWidth(); x += mMaxTextureSize)
                        {
                            Pixmap output = new Pixmap(mMaxTextureSize, mMaxTextureSize, mBackgroundImage.getFormat());
                            output.drawPixmap(mBackgroundImage, 0, 0, x, y, mMaxTextureSize, mMaxTextureSize);

                            mBackgroundTiles.put(new Pair<>(x, textureOffset - y), new Texture(output));
                            output.dispose();
                        }
                    }
                }

                mFitOnNextResize = true;

                // The camera is created only here, so render() draws nothing until a background
                // file has been found.
                if (null == mCamera)
                {
                    mCamera = new OrthographicCamera();
                }

                refreshCamera();
            }
        }
    }

    /**
     * Builds the watermark records once. It does nothing again until clear() sets mRenderMarks
     * back to null, so a later setWatermarks has no effect until then.
     */
    private void checkWatermarks()
    {
        if (null == mRenderMarks && null != mWatermarks && mWatermarks.size() > 0)
        {
            mRenderMarks = new Vector<>();
            for (PlaceWatermark m : mWatermarks)
            {
                mRenderMarks.add(new RenderWatermark(m));
            }
        }
    }

    /**
     * Builds a white rounded rectangle from two overlapping rectangles, one full width and one
     * full height, each inset by the radius, plus a circle at each corner. Drawn with a tint, it
     * becomes the background of an exit icon.
     */
    private Texture getRoundedRectangle(
        int width,
        int height,
        int radius)
    {
        // Filling the pixmap's color
        Pixmap pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.WHITE);
        pixmap.fillRectangle(0, radius, pixmap.getWidth(), pixmap.getHeight() - radius * 2);
        pixmap.fillRectangle(radius, 0, pixmap.getWidth() - radius * 2, pixmap.getHeight());
        pixmap.fillCircle(radius, radius, radius);
        pixmap.fillCircle(radius, pixmap.getHeight() - radius, radius);
        pixmap.fillCircle(pixmap.getWidth() - radius, radius, radius);
        pixmap.fillCircle(pixmap.getWidth() - radius, pixmap.getHeight() - radius, radius);
        Texture t = new Texture(pixmap);
        pixmap.dispose();
        return t;
    }

    /**
     * Centers the camera on the image and sets the size to the largest allowed, which shows the
     * whole map; refreshCamera then applies and clamps it.
     */
    public void fitCameraToMap()
    {
        if (null != mCamera && null != mBackgroundImage)
        {
            updateMaxCamSize();

            mCamera.translate(new Vector3(mBackgroundImage.getWidth() / 2f, mBackgroundImage.getHeight() / 2f, 0).sub(mCamera.position));
            mCameraSize = mMaxCameraSize;

            refreshCamera();
        }
    }

    public void updateMaxCamSize()
    {
        if (null != mBackgroundImage)
        {
            // The largest camera size is the one that just fits the whole background image on the
            // screen.
            mMaxCameraSize = getCameraSizeForBounds(new BoundingBox(Vector3.Zero, new Vector3(mBackgroundImage.getWidth(), mBackgroundImage.getHeight(), 0)), 1);
        }
    }

    /**
     * Returns the camera height, in world units, needed to show bb scaled by factor on the current
     * screen. Both branches give the larger of the bounds height and the bounds width divided by
     * the screen aspect ratio. Example: a 1080x1920 screen (ratio 0.5625) with bounds 1000x600 and
     * factor 1 gives max(600, 1777.8) = 1777.8, whose viewport width is exactly 1000.
     */
    public float getCameraSizeForBounds(
        BoundingBox bb,
        float factor)
    {
        float screenWidth = Gdx.graphics.getWidth();
        float screenHeight = Gdx.graphics.getHeight();
        float screenRatio = screenWidth / screenHeight;

        float boundsWidth = bb.getWidth() * factor;
        float boundsHeight = bb.getHeight() * factor;

        float camSize = 0;

        if (boundsHeight > boundsWidth)
        {
            camSize = boundsHeight;

            if (boundsWidth / screenRatio > camSize)
            {
                camSize = boundsWidth / screenRatio;
            }
        }
        else
        {
            camSize = boundsWidth / screenRatio;

            if (boundsHeight > camSize)
            {
                camSize = boundsHeight;
            }
        }

        return camSize;
    }

    /**
     * An orientation change recomputes the fit-all size and re-arms the booth text countdown. If a
     * route focus has finished and no gesture has cancelled it since, the route is refocused with
     * bounds clamping.
     */
    @Override
    public void resize(
        int width,
        int height)
    {
        super.resize(width, height);

        mLastWidth = width;
        mLastHeight = height;

        boolean landscape = width > height;
        if (mLandscape != landscape)
        {
            mLandscape = landscape;

            updateMaxCamSize();

            mBoothContentUpdateEnabled = true;
        }

        refreshCamera();

        if (mCenterRouteOnResize && !mFocusStarted)
        {
            mFocusRoute = true;
            mEnforecBoundsWhileFocusing = true;
        }
    }

    /**
     * When a fit is pending, this delegates to fitCameraToMap, which clears the flag and calls
     * back here to take the normal path. The normal path clamps the size, sets the viewport from
     * the stored screen aspect ratio, then updates the pixel factor, clamps the position and
     * reports the camera to the wrapper. The order matters because the clamp uses the new viewport
     * and factor.
     */
    public void refreshCamera()
    {
        if (null != mCamera)
        {
            if (mFitOnNextResize)
            {
                mFitOnNextResize = false;
                fitCameraToMap();
            }
            else
            {
                float aspectRatio = mLastWidth / mLastHeight;

                mCameraSize = MathUtils.clamp(mCameraSize, mMinCameraSize, mMaxCameraSize);

                mCamera.viewportWidth = mCameraSize * aspectRatio;
                mCamera.viewportHeight = mCameraSize;
                mCamera.update();

                refreshScreenFactor();

                enforceCameraBounds();

                saveCameraDetails();
            }
        }
    }

    /**
     * Pushes position and size to the wrapper fragment after every camera change that goes through
     * here.
     */
    public void saveCameraDetails()
    {
        if (null != mWrapper && null != mCamera)
        {
            mWrapper.setCameraDetails(mCamera.position.x, mCamera.position.y, mCameraSize);
        }
    }

    /**
     * Only stores the values and raises a flag; checkCameraRestart applies them at the next
     * render.
     */
    public void cameraRestarted(
        float x,
        float y,
        float size)
    {
        Log.d("AcceleratedMapRenderer", "Camera restarted with: " + x + ", " + y + ", size: " + size);

        mCameraRestarted = true;
        mRestartX = x;
        mRestartY = y;
        mRestartCamSize = size;
    }

    /**
     * Example: camera size 2000 on a screen 1000 pixels high gives 2 world units per pixel.
     */
    public void refreshScreenFactor()
    {
        mWorldToScreenFactor = mCameraSize / mLastHeight;
    }

    /**
     * Builds the render records once after setBoothDefinitions, but only when the background is
     * loaded, because booth y values are flipped against its height. Records are appended to the
     * existing lists, and the start and end booths are matched here by rowid.
     */
    private void setupRenderBooths()
    {
        if (!(mRenderBoothsRequireSetup && null != mBackgroundImage))
        {
            return;
        }

        mRenderBoothsRequireSetup = false;

        for (Booth b : mBoothDefs)
        {
            RenderBooth rb = new RenderBooth(b,
                    mPlace.backgroundImageScale,
                    mPlace.offsetX,
                    mPlace.offsetY,
                    mBackgroundImage.getHeight(),
                    this);

            if (b.isRectangular)
            {
                mRectBooths.add(rb);
            }
            else
            {
                mPolyBooths.add(rb);
            }

            if (null != mStartBooth && mStartBooth.rowid == b.rowid)
            {
                mInitialRenderBooth = rb;
            }

            if (null != mEndBooth && mEndBooth.rowid == b.rowid)
            {
                mDestinationRenderBooth = rb;
            }
        }
    }

    /**
     * Recomputes the colors and geometry of every booth, picking up the current bookmarks,
     * filters, visited set, selection and start/end booths. The work is queued through the
     * fragment's postRunnable rather than done inline. The start/end references are cleared first
     * so computeValues can set them again.
     */
    public void refreshRenderBooths()
    {
        mFragment.postRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                mInitialRenderBooth = null;
                mDestinationRenderBooth = null;
                for (RenderBooth b : mRectBooths)
                {
                    b.computeValues();
                }
                for (RenderBooth b : mPolyBooths)
                {
                    b.computeValues();
                }
            }
        });
    }

    /**
     * One frame: return at once when stopped, log diagnostics, load any pending background, build
     * watermarks and booth records, clear the screen, then draw the background and, for places of
     * type "dynamic", booths, text, exits, route and overlays. Then at most one camera animation
     * advances: a restart wins, then the initial-booth focus, then the route focus or
     * zoom-on-point. Booth render flags are committed, and fling inertia runs only when not
     * zooming and interaction is on.
     */
    @Override
    public void render()
    {
        if (mStopped)
        {
            return;
        }

        checkDiagnostics();

        try
        {
            Gdx.gl.glClearColor(mMapBackgroundColor.r, mMapBackgroundColor.g, mMapBackgroundColor.b, mMapBackgroundColor.a);

            checkBackgroundImage();

            // Recomputed every frame so the fit-all size follows the current screen size.
            updateMaxCamSize();

            if (null == mCamera)
            {
                return;
            }

            checkWatermarks();

            setupRenderBooths();

            mCamera.update();

            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

            mBatch.setProjectionMatrix(mCamera.combined);

            drawBackgroundAndWatermarks();

            // Only "dynamic" places draw booths and overlays. Other places show just the
            // background and watermarks, and their single taps are not hit-tested.
            if ("dynamic".equals(mPlace.type))
            {
                drawRectBooths();
                drawPolyBooths();
                drawBoothTextAndLogos();
                drawMapExits();
                drawRoute();
                drawOtherItems();
            }

            if (!checkCameraRestart() &&
                !checkBoothFocus())
            {
                // While a route exists, zoom-on-point advances only if it is already running;
                // otherwise the route focus animation gets the frame.
                if (null != mRoute && !mZoomingOnPoint)
                {
                    processZoomOnRoute();
                }
                else
                {
                    processZoomOnPoint();
                }
            }

            updateBoothState();

            if (!mZooming && mInteractionEnabled)
            {
                // Inertia: the eased fraction rises over 1.5 s and each frame moves by its change,
                // so the total travel is mFling times the final fraction. x is negated and y kept
                // because screen y points down while world y points up.
                if (mFlingRemaining > 0)
                {
                    mFlingRemaining -= Gdx.graphics.getDeltaTime();
                    mFlingRemaining = Math.max(mFlingRemaining, 0);
                    float normTime = (FLING_DURATION - mFlingRemaining) / FLING_DURATION;
                    float factor = Easing.Ease(normTime, Easing.EasingMode.EaseOut, Easing.EasingType.Quartic);
                    float delta = factor - mLastFlingFactor;
                    mLastFlingFactor = factor;

                    mCamera.translate(-mFling.x * delta, mFling.y * delta, 0);

                    enforceCameraBounds();

                    mCamera.update();

                    saveCameraDetails();

                    if (0 == mFlingRemaining)
                    {
                        resetFling();
                    }
                }
            }
            else
            {
                // Any zoom, or disabled interaction, cancels inertia.
                resetFling();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        }
        finally
        {
            // If a pass threw between begin and end, the batch is closed here so the next frame
            // can begin it again.
            if (mBatch.isDrawing())
            {
                mBatch.end();
            }
        }
    }

    /**
     * Applying saved camera values cancels a pending fit and any route focus, and re-arms booth
     * text layout. Returning true skips the other animations for this frame.
     */
    private boolean checkCameraRestart()
    {
        boolean restarted = false;

        if (mCameraRestarted)
        {
            mCameraRestarted = false;

            mCameraSize = mRestartCamSize;

            mCamera.position.set(mRestartX, mRestartY, 0);

            mFitOnNextResize = false;
            mFocusRoute = false;
            mBoothContentUpdateEnabled = true;

            refreshCamera();

            restarted = true;
        }

        return restarted;
    }

    /**
     * Starts a zoom onto the start booth after a 1-second delay, aiming for a camera size that
     * shows three times the booth's bounds, without position clamping. Example: camera 3000 and a
     * 100x100 booth on a 0.5625-aspect screen give a target of 533.3 and a zoom factor of 5.625. A
     * pending route focus takes precedence and the request is dropped. Returns true even when no
     * start booth is known, which consumes the frame.
     */
    private boolean checkBoothFocus()
    {
        boolean focused = false;

        if (mFocusOnInitialBooth)
        {
            if (null != mRouteBounds && mFocusRoute)
            {
                // Ignore this focus request, as there is a route and we are focusing on it.
                mFocusOnInitialBooth = false;
            }
            else
            {
                mFocusOnInitialBooth = false;

                if (null != mInitialRenderBooth)
                {
                    float targetCamSize = getCameraSizeForBounds(mInitialRenderBooth.mBounds, 3);

                    Vector3 pos = new Vector3();
                    mInitialRenderBooth.mBounds.getCenter(pos);

                    float zoom = mCameraSize / targetCamSize;

                    zoomOnPoint(pos, zoom, .75f, 1, false);

                    // Stopping background reloads keeps checkBackgroundImage from refitting the
                    // camera during the zoom.
                    mNextTextureImage = null;
                }

                focused = true;
            }
        }

        return focused;
    }

    private void checkDiagnostics()
    {
        mTimeBeforeDiagnostics -= Gdx.graphics.getDeltaTime();
        if (mTimeBeforeDiagnostics <= 0)
        {
            mTimeBeforeDiagnostics = DIAGNOSTIC_DUMP_INTERVAL;

            Log.d("AcceleratedMapRenderer", "Diagnostics - Java heap size: " + Gdx.app.getJavaHeap());
            Log.d("AcceleratedMapRenderer", "Diagnostics - Native heap size: " + Gdx.app.getNativeHeap());
            Log.d("AcceleratedMapRenderer", "Diagnostics - FPS: " + Gdx.graphics.getFramesPerSecond());
        }
    }

    /**
     * Must run after all draw passes of the frame, because it turns this frame's flags into
     * last-frame values.
     */
    private void updateBoothState()
    {
        for (RenderBooth b : mRectBooths)
        {
            b.commitRenderState();
        }

        for (RenderBooth b : mPolyBooths)
        {
            b.commitRenderState();
        }
    }

    /**
     * Animates the camera so the route's bounds, enlarged 1.5 times, fill the view, over
     * mTotalTime seconds after a 1-second wait. Interaction and booth text updates stay off
     * throughout. At the end the previous state is restored, bounds clamping is turned back on,
     * and mCenterRouteOnResize is set so resize() can repeat the focus.
     */
    private void processZoomOnRoute()
    {
        if (null == mRouteBounds || !mFocusRoute)
        {
            return;
        }

        mInteractionEnabled = false;
        mAllowBoothContentUpdates = false;
        mEnforceBounds = mEnforecBoundsWhileFocusing;

        if (!mFocusStarted)
        {
            mFocusCountdownToStart -= Gdx.graphics.getDeltaTime();
            if (mFocusCountdownToStart <= 0)
            {
                mFocusStarted = true;
            }
            else
            {
                return;
            }
        }

        // The translation and size change are captured once, at the first animated frame; later
        // frames apply only eased increments of them.
        if (null == mTime)
        {
            Vector3 center = new Vector3();
            mRouteBounds.getCenter(center);
            mTranslate = center.sub(mCamera.position);
            mCameraSizeDiff = getCameraSizeForBounds(mRouteBounds, 1.5f) - mCameraSize;
            mTime = 0f;
            mLastTranslateValue = new Vector3();
            mLastCameraValue = 0;
        }
        else
        {
            mTime += Gdx.graphics.getDeltaTime();
        }

        // Example: with mTotalTime 0.75, step is 0.4 after 0.3 s. Each frame adds the target times
        // the eased value, minus what has already been applied.
        float step = Math.min(1, mTime / mTotalTime);

        float ease = Easing.EaseInOut(step, Easing.EasingType.Quartic);

        float x = (mTranslate.x * ease) - mLastTranslateValue.x;
        float y = (mTranslate.y * ease) - mLastTranslateValue.y;

        mLastTranslateValue.x = mTranslate.x * ease;
        mLastTranslateValue.y = mTranslate.y * ease;

        mCamera.translate(x, y);

        float camSizeDiff = (mCameraSizeDiff * ease) - mLastCameraValue;
        mLastCameraValue = mCameraSizeDiff * ease;

        mCameraSize += camSizeDiff;

        refreshCamera();

        if (step >= 1)
        {
            mEnforecBoundsWhileFocusing = false;

            mFocusRoute = false;
            mInteractionEnabled = true;
            mTime = null;
            mTranslate = null;
            mCameraSizeDiff = 0;
            mAllowBoothContentUpdates = true;
            mBoothContentUpdateEnabled = true;
            mFocusStarted = false;
            mFocusCountdownToStart = 1.0f;

            mEnforceBounds = true;

            mCenterRouteOnResize = true;
        }
    }

    /**
     * Uses the same incremental easing as the route focus, but driven by the values zoomOnPoint
     * set up and preceded by mZoomDelay seconds of waiting. On completion it re-enables
     * interaction and clamping and re-arms booth text, which also clears mZooming at the next
     * layout.
     */
    private void processZoomOnPoint()
    {
        if (!mZoomingOnPoint)
        {
            return;
        }

        float delta = Gdx.graphics.getDeltaTime();

        if (mZoomDelay > 0)
        {
            mZoomDelay -= delta;

            if (mZoomDelay > 0)
            {
                return;
            }
        }

        mZoomTime += delta;

        float step = Math.min(1, mZoomTime / mZoomDuration);

        float ease = Easing.EaseInOut(step, Easing.EasingType.Quartic);

        float x = (mZoomTranslate.x * ease) - mLastZoomTranslateValue.x;
        float y = (mZoomTranslate.y * ease) - mLastZoomTranslateValue.y;

        mLastZoomTranslateValue.x = mZoomTranslate.x * ease;
        mLastZoomTranslateValue.y = mZoomTranslate.y * ease;

        mCamera.translate(x, y);

        mCameraSize += (mZoomCameraSizeDiff * ease) - mLastZoomCameraValue;
        mLastZoomCameraValue = mZoomCameraSizeDiff * ease;

        refreshCamera();

        if (step >= 1)
        {
            mInteractionEnabled = true;
            mEnforceBounds = true;

            mZoomingOnPoint = false;

            mBoothContentUpdateEnabled = true;
        }
    }

    private void zoomOnPoint(
        Vector3 pt,
        float zoomInFactor,
        float zoomDuration,
        float delay)
    {
        zoomOnPoint(pt, zoomInFactor, zoomDuration, delay, true);
    }

    /**
     * Sets up an animated move of the camera center to pt and a size change to mCameraSize /
     * zoomInFactor; for example, size 1000 with factor 2 becomes 500. A factor below 1 (zooming
     * out) sets mZooming, which hides booth text until the next layout update. enforceBounds
     * decides whether position clamping applies during the move.
     */
    private void zoomOnPoint(
        Vector3 pt,
        float zoomInFactor,
        float zoomDuration,
        float delay,
        boolean enforceBounds)
    {
        mZoomDelay = delay;

        mZoomTime = 0f;
        mZoomDuration = zoomDuration;
        mZoomTranslate = new Vector3(pt).sub(mCamera.position);
        mLastZoomTranslateValue = new Vector3();
        mLastZoomCameraValue = 0;
        mZoomCameraSizeDiff = mCameraSize / zoomInFactor - mCameraSize;
        mInteractionEnabled = false;
        mEnforceBounds = enforceBounds;

        mZoomingOnPoint = true;

        if (zoomInFactor < 1)
        {
            mZooming = true;
        }
    }

    /**
     * Draws with a white batch color so textures keep their own colors. Tiles are drawn at their
     * stored world corners, and watermarks in their letterboxed rectangles on top of the
     * background.
     */
    private void drawBackgroundAndWatermarks()
    {
        mBatch.begin();
        mBatch.setColor(Color.WHITE);

        if (null != mBackgroundTiles && mBackgroundTiles.size() > 0)
        {
            for (Pair<Integer, Integer> coordinates : mBackgroundTiles.keySet())
            {
                mBatch.draw(mBackgroundTiles.get(coordinates), coordinates.first, coordinates.second);
            }
        }
        else if (null != mBackgroundTexture)
        {
            mBatch.draw(mBackgroundTexture, 0, 0);
        }

        if (null != mRenderMarks)
        {
            for (RenderWatermark rm : mRenderMarks)
            {
                if (null != rm.texture)
                {
                    mBatch.draw(rm.texture, rm.x, rm.y, rm.w, rm.h);
                }
            }
        }

        mBatch.end();
    }

    /**
     * Uses two passes because each ShapeRenderer begin takes one shape type: all fills first, then
     * all outlines, so no outline is covered by a neighbour's fill. Booths outside the view are
     * skipped by canRender, which also updates their flags.
     */
    private void drawRectBooths()
    {
        if (null == mShapeRenderer || null == mPlace || null == mBoothDefs || mBoothDefs.length == 0)
        {
            return;
        }

        // This also sets the projection used later by drawPolyBooths' outline pass and by
        // drawRoute, which reuse mShapeRenderer without setting it.
        mShapeRenderer.setProjectionMatrix(mCamera.combined);

        mShapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        float backgroundImageScale = mPlace.backgroundImageScale;
        float offsetX = mPlace.offsetX;
        float offsetY = mPlace.offsetY;

        for (RenderBooth b : mRectBooths)
        {
            if (b.canRender())
            {
                b.markRendered();

                mShapeRenderer.setColor(b.backgroundColor);
                mShapeRenderer.rect(
                        b.computedX,
                        b.computedY,
                        b.computedWidth,
                        b.computedHeight);
            }
        }
        mShapeRenderer.end();

        mShapeRenderer.begin(ShapeRenderer.ShapeType.Line);
        for (RenderBooth b : mRectBooths)
        {
            if (b.canRender())
            {
                mShapeRenderer.setColor(b.borderColor);
                mShapeRenderer.rect(
                        b.computedX,
                        b.computedY,
                        b.computedWidth,
                        b.computedHeight
                );
            }
        }
        mShapeRenderer.end();
    }

    /**
     * Fills go through PolygonSpriteBatch, using each booth's triangulated region tinted with its
     * background color. Outlines use the shape renderer with the projection set in drawRectBooths.
     * Booths without a built polygon are skipped in both passes.
     */
    private void drawPolyBooths()
    {
        if (null == mPolyRenderer || null == mPlace || null == mBoothDefs || mBoothDefs.length == 0 || null == mBackgroundImage)
        {
            return;
        }

        mPolyRenderer.setProjectionMatrix(mCamera.combined);
        mPolyRenderer.begin();
        float backgroundImageScale = mPlace.backgroundImageScale;
        float offsetX = mPlace.offsetX;
        float offsetY = mPlace.offsetY;
        float backgroundHeight = mBackgroundImage.getHeight();

        for (RenderBooth b : mPolyBooths)
        {
            if (b.canRender())
            {
                if (null == b.polygon)
                {
                    continue;
                }

                b.markRendered();

                mPolyRenderer.setColor(b.backgroundColor);
                mPolyRenderer.draw(b.polygon, 0, 0);
            }
        }
        mPolyRenderer.end();

        mShapeRenderer.begin(ShapeRenderer.ShapeType.Line);
        for (RenderBooth b : mPolyBooths)
        {
            if (b.canRender())
            {
                if (null == b.polygon)
                {
                    continue;
                }
                mShapeRenderer.setColor(b.borderColor);
                mShapeRenderer.polygon(b.polygonVertices);
            }
        }
        mShapeRenderer.end();
    }

    /**
     * Booth text layout is throttled. While armed and allowed, a millisecond countdown runs, and
     * when it reaches zero one full layout pass happens. Other frames reuse each booth's last
     * caption and scale, except for booths that just became visible. While mZooming is set, text
     * is skipped until that layout pass, which clears it. Only zoom() reloads the countdown, so
     * re-arming after it has fired triggers layout on the next frame.
     */
    private void drawBoothTextAndLogos()
    {
        if (null == mBatch || null == mPlace || null == mBoothDefs || mBoothDefs.length == 0 || null == mBackgroundImage)
        {
            return;
        }

        boolean performLayoutUpdate = false;

        if (mBoothContentUpdateEnabled && mAllowBoothContentUpdates)
        {
            mBoothContentUpdate -= Gdx.graphics.getDeltaTime() * 1000;
            if (mBoothContentUpdate <= 0)
            {
                mBoothContentUpdateEnabled = false;
                performLayoutUpdate = true;
            }
        }

        if (!mZooming || performLayoutUpdate)
        {
            mZooming = false;
            mBatch.begin();

            for (RenderBooth b : mRectBooths)
            {
                renderTextAndLogo(b, performLayoutUpdate || boothNeedsContentUpdate(b));
            }
            for (RenderBooth b : mPolyBooths)
            {
                renderTextAndLogo(b, performLayoutUpdate || boothNeedsContentUpdate(b));
            }

            mBatch.end();
        }
    }

    /**
     * True for a booth that is visible now but had neither its shape nor its text drawn last
     * frame, i.e. one that has just come into view.
     */
    private boolean boothNeedsContentUpdate(
        RenderBooth b)
    {
        return (b.canRenderText() || b.canRender()) && !b.wasRenderedLastFrame && !b.wasTextRenderedLastFrame;
    }

    /**
     * Draws one booth's caption and logo inside its rectangle, or inside the caption area for a
     * polygon. Booths that are too small or have no text show only the logo, scaled to fit. With a
     * layout update, the full caption is tried first, then the required caption; the font shrinks
     * by 0.02 per step until the wrapped text fits 90% of the area height, moving on to the next
     * caption once the scale falls to 0.5. Without an update, the remembered caption is redrawn.
     */
    private boolean renderTextAndLogo(
        RenderBooth b,
        boolean updateLayout)
    {
        boolean rendered;
        float renderX = b.booth.isRectangular ? b.computedX : b.captionX;
        float renderY = b.booth.isRectangular ? b.computedY : b.captionY;
        float renderWidth = b.booth.isRectangular ? b.computedWidth : b.captionWidth;
        float renderHeight = b.booth.isRectangular ? b.computedHeight : b.captionHeight;

        if (!b.canRenderText())
        {
            if (b.canRender() && null != b.boothImage)
            {
                float imgWidth = b.boothImage.getTexture().getWidth();
                float imgHeight = b.boothImage.getTexture().getHeight();

                // Fits the logo: scale it to the area height, and if that makes it too wide, scale
                // it to the width instead; then center it. Example: a 200x100 image in a 100x100
                // area gets height scale 1 and width 200, so width scale 0.5 applies and it
                // becomes 100x50.
                float imgScale = renderHeight / imgHeight;

                if (imgWidth * imgScale > renderWidth)
                {
                    imgScale = renderWidth / imgWidth;
                }

                imgWidth = imgWidth * imgScale;
                imgHeight = imgHeight * imgScale;

                mBatch.draw(b.boothImage,
                        ((renderWidth - imgWidth) / 2) + renderX,
                        renderY + ((renderHeight - imgHeight) / 2),
                        imgWidth,
                        imgHeight
                );
            }

            rendered = false;
            return rendered;
        }

        if (updateLayout)
        {
            b.lastTextScale = null;
        }

        float scale = null == b.lastTextScale ? 1.0f : b.lastTextScale;
        float origScale = scale;
        // The font scale follows the zoom. Below 0.5 world units per pixel (zoomed in) it is
        // reduced in proportion; at 0.5 or more it stays at the caption's own scale.
        float scaleFactor = Math.min(1, mWorldToScreenFactor * 2);

        mFont.getData().setScale(scale * scaleFactor);
        mFont.setColor(b.foregroundColor);

        // Render text into 90% of rect
        float textWidth = renderWidth * .9f;
        float textHeight = renderHeight * .9f;
        float textX = renderX + ((renderWidth - textWidth) / 2);
        // textY is the top of the inner 90% area, because BitmapFont draws text downward from the
        // given y.
        float textY = renderY + renderHeight - ((renderHeight - textHeight) / 2);

        GlyphLayout gl = null;

        boolean fit = false;
        String[] captions = {b.booth.fullCaption, b.booth.requiredCaption};
        if (updateLayout)
        {
            // Check each caption we have for one that fits.
            b.lastRenderedText = null;
            for (String caption : captions)
            {
                if (null == caption)
                {
                    continue;
                }

                // Determine if text even fits
                gl = new GlyphLayout(mFont, caption, b.foregroundColor, textWidth, Align.center, true);

                boolean tryNext = false;

                // Example: starting at scale 1.0 the loop tries 0.98, 0.96 and so on. About 25
                // steps later the scale reaches 0.5, lastTextScale is cleared, and the next
                // caption is tried at the original scale.
                while (gl.height > textHeight)
                {
                    scale -= .02f;
                    if (scale <= .5f)
                    {
                        b.lastTextScale = null;
                        tryNext = true;
                        break;
                    }

                    mFont.getData().setScale(scale * scaleFactor);
                    gl.setText(mFont, caption, b.foregroundColor, textWidth, Align.center, true);
                    b.lastTextScale = scale;
                }

                if (tryNext)
                {
                    scale = origScale;
                    mFont.getData().setScale(scale * scaleFactor);

                    continue;
                }

                b.lastRenderedText = caption;
                fit = true;
                break;
            }
        }
        else if (null != b.lastRenderedText)
        {
            gl = new GlyphLayout(mFont, b.lastRenderedText, b.foregroundColor, textWidth, Align.center, true);
            fit = true;
        }

        if (fit)
        {
            b.markTextRendered();

            float imgTextBuffer = 5 * mWorldToScreenFactor;

            boolean logoRendered = false;

            float textDrawY = 0;

            float finalTextHeight = gl.height;

            if (null != b.boothImage)
            {
                // The space left for a logo is the text area height minus the wrapped text and a
                // 5-pixel gap. The logo is shown only if more than 10 screen pixels remain, and
                // the logo, gap and text are then centered together vertically.
                float availHeight = textHeight - imgTextBuffer - finalTextHeight;
                if  (availHeight > 10 * mWorldToScreenFactor)
                {
                    // See if the logo fits above the text
                    float imgWidth = b.boothImage.getTexture().getWidth();
                    float imgHeight = b.boothImage.getTexture().getHeight();

                    float imgScale = availHeight / imgHeight;
                    if (imgWidth * imgScale > textWidth)
                    {
                        imgScale = textWidth / imgWidth;
                    }

                    imgWidth = imgWidth * imgScale;
                    imgHeight = imgHeight * imgScale;

                    float imgYPos = textY - imgHeight - ((textHeight - (imgHeight + imgTextBuffer + finalTextHeight)) / 2);

                    mBatch.draw(b.boothImage,
                            ((textWidth - imgWidth) / 2) + textX,
                            imgYPos,
                            imgWidth,
                            imgHeight
                    );

                    textDrawY = imgYPos - imgTextBuffer;

                    logoRendered = true;
                }
            }

            if (!logoRendered)
            {
                // Without a logo, the wrapped text block is centered vertically in the text area.
                textDrawY = textY - ((textHeight - gl.height) / 2);
            }

            mFont.draw(mBatch, gl, textX, textDrawY);

            rendered = true;
        }
        else if (null != b.boothImage)
        {
            float imgWidth = b.boothImage.getTexture().getWidth();
            float imgHeight = b.boothImage.getTexture().getHeight();

            float imgScale = renderHeight / imgHeight;

            if (imgWidth * imgScale > renderWidth)
            {
                imgScale = renderWidth / imgWidth;
            }

            imgWidth = imgWidth * imgScale;
            imgHeight = imgHeight * imgScale;

            mBatch.draw(b.boothImage,
                    renderX + ((renderWidth - imgWidth) / 2),
                    renderY + ((renderHeight - imgHeight) / 2),
                    imgWidth,
                    imgHeight
            );

            rendered = true;
        }
        else
        {
            rendered = true;
        }

        return rendered;
    }

    /**
     * Each exit is drawn centered on its converted point as a rounded square about 40
     * density-independent pixels across on screen. The square is tinted with the exit's background
     * color, and the icon is inset by 10% on each side. The computed size is written into each
     * exit's dimensions field before drawing.
     */
    private void drawMapExits()
    {
        if (null == mBatch || null == mPlace || mMapExits.size() == 0 || null == mBackgroundImage)
        {
            return;
        }

        mBatch.begin();
        float imgHeight = mBackgroundImage.getHeight();

        // Multiplying by the pixel factor and the density keeps the on-screen size constant across
        // zoom levels and screens.
        float dims = 40 * mWorldToScreenFactor * Gdx.graphics.getDensity();
        for (MapExit e : mMapExits)
        {
            if (e.checkTexture())
            {
                mBatch.setColor(e.backgroundColor);

                float x = e.x;
                float y = imgHeight - e.y;
                e.dimensions = dims;

                x -= e.dimensions / 2;
                y -= e.dimensions / 2;

                mBatch.draw(mExitBackground, x, y, e.dimensions, e.dimensions);

                mBatch.setColor(Color.WHITE);
                float padding = e.dimensions * .1f;
                mBatch.draw(e.texture, x + padding, y + padding, e.dimensions - (2 * padding), e.dimensions - (2 * padding));
            }
        }

        mBatch.end();
    }

    /**
     * Draws each consecutive pair of route nodes that both belong to the current place as a thick
     * line, with a square joint at the far end. On the first draw after setRoute it also builds
     * the segment list with cumulative distances, the route bounding box used by the focus
     * animation, and the pointer timing.
     */
    private void drawRoute()
    {
        if (null == mShapeRenderer || null == mPlace || null == mRoute || null == mBackgroundImage)
        {
            return;
        }

        mShapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        mShapeRenderer.setColor(mRouteColor);

        //
        // Draw the path.
        //
        float bs = mPlace.backgroundImageScale;
        float ox = mPlace.offsetX;
        float oy = mPlace.offsetY;
        float h = mBackgroundImage.getHeight();

        boolean setBounds = null == mRouteBounds;
        Vector3 routeMinBounds = null;
        Vector3 routeMaxBounds = null;

        if (setBounds)
        {
            mRouteDistance = 0;
            mRouteTraversalDuration = 0;
        }

        for (int i = 0; i < mRoute.points.size() - 1; i++)
        {
            MapRouteNode mn1 = mRoute.points.get(i);
            MapRouteNode mn2 = mRoute.points.get(i + 1);

            if (mn1.placeServerId.equals(mPlace.serverId) && mn2.placeServerId.equals(mPlace.serverId))
            {
                // Node coordinates are converted like booth points: subtract the offset, scale,
                // then flip y against the image height.
                Vector2 p1 = new Vector2((mn1.coordinateX - ox) * bs, (h - ((mn1.coordinateY - oy) * bs)));
                Vector2 p2 = new Vector2((mn2.coordinateX - ox) * bs, (h - ((mn2.coordinateY - oy) * bs)));
                if (setBounds)
                {
                    LineSegment ls = new LineSegment(p1, p2);
                    ls.startDist = mRouteDistance;
                    mRouteDistance += ls.getMagnitude();
                    ls.endDist = mRouteDistance;

                    mRouteSegments.add(ls);

                    if (null == routeMinBounds)
                    {
                        routeMinBounds = new Vector3(Float.MAX_VALUE, Float.MAX_VALUE, 0);
                    }
                    if (null == routeMaxBounds)
                    {
                        routeMaxBounds = new Vector3(Float.MIN_VALUE, Float.MIN_VALUE, 0);
                    }

                    if (p1.x < routeMinBounds.x)
                    {
                        routeMinBounds.x = p1.x;
                    }
                    if (p2.x < routeMinBounds.x)
                    {
                        routeMinBounds.x = p2.x;
                    }

                    if (p1.y < routeMinBounds.y)
                    {
                        routeMinBounds.y = p1.y;
                    }
                    if (p2.y < routeMinBounds.y)
                    {
                        routeMinBounds.y = p2.y;
                    }

                    if (p1.x > routeMaxBounds.x)
                    {
                        routeMaxBounds.x = p1.x;
                    }
                    if (p2.x > routeMaxBounds.x)
                    {
                        routeMaxBounds.x = p2.x;
                    }

                    if (p1.y > routeMaxBounds.y)
                    {
                        routeMaxBounds.y = p1.y;
                    }
                    if (p2.y > routeMaxBounds.y)
                    {
                        routeMaxBounds.y = p2.y;
                    }
                }

                // The line width is 4 density-independent screen pixels, converted to world units
                // each frame.
                float size = 4 * mWorldToScreenFactor * Gdx.graphics.getDensity();
                mShapeRenderer.rectLine(p1, p2, size);
                mShapeRenderer.rect(p2.x - (size / 2), p2.y - (size / 2), size, size);
            }
        }

        mShapeRenderer.end();

        if (setBounds && null != routeMinBounds && null != routeMaxBounds)
        {
            mRouteBounds = new BoundingBox(routeMinBounds, routeMaxBounds);
            // Pointer travel time is the route length divided by 50 seconds, rounded down to a
            // whole multiple of one second through 0.2-unit steps, with a minimum of one second.
            // Example: length 730 gives 14.6 s, units 2.92 and a remainder of about 0.12, so units
            // 2.8 and a duration of about 14 s. A length below 50 gives units 0, which is replaced
            // by 0.2, i.e. 1 s.
            float duration = mRouteDistance / 50f;
            float unitsPerSec = .2f;
            float units = duration * unitsPerSec;
            float unitRem = units % unitsPerSec;
            if (0 != unitRem)
            {
                units = units - unitRem;
                duration = units * (1 / unitsPerSec);
            }
            if (0 == units)
            {
                units = unitsPerSec;
                duration = units * (1 / unitsPerSec);
            }

            mRouteTraversalDuration = duration;

            // The three pointers start a third of a cycle apart.
            mRouteTraversalTimes[0] = 0;
            mRouteTraversalTimes[1] = mRouteTraversalDuration * .33f;
            mRouteTraversalTimes[2] = mRouteTraversalDuration * .66f;
        }
    }

    /**
     * The overlay passes share one batch run: each begins the batch only if it has something to
     * draw, and this method ends it afterward.
     */
    private void drawOtherItems()
    {
        if (null == mBatch || null == mPlace || null == mBackgroundImage)
        {
            return;
        }

        drawRoutePointers();
        drawMapNotes();
        drawYouAreHere();
        drawStartAndEnd();

        if (mBatch.isDrawing())
        {
            mBatch.end();
        }
    }

    /**
     * Moves three arrow pointers along the route. Each clock advances by the frame time, slowed
     * when zoomed in by clamp(factor × 1.5, 0.35, 1), wraps to 0 after the traversal duration, and
     * maps to a distance along the route. Example: factor 0.1 gives 0.35 times normal speed.
     */
    private void drawRoutePointers()
    {
        if (null == mRoute || mRouteSegments.size() <= 0 || mRouteDistance <= 0 || mRouteTraversalDuration <= 0)
        {
            return;
        }

        if (!mBatch.isDrawing())
        {
            mBatch.begin();
        }

        float delta = Gdx.graphics.getDeltaTime() * MathUtils.clamp(mWorldToScreenFactor * 1.5f, .35f, 1f);
        float dims = 20 * mWorldToScreenFactor * Gdx.graphics.getDensity();
        for (int i = 0; i < mRouteTraversalTimes.length; i++)
        {
            mRouteTraversalTimes[i] += delta;
            if (mRouteTraversalTimes[i] > mRouteTraversalDuration)
            {
                mRouteTraversalTimes[i] = 0;
            }

            // Example: time 7 of 14 s on a 730-unit route puts the pointer at 365 units. The
            // segment covering 365 and the offset inside it give the point.
            float location = (mRouteTraversalTimes[i] / mRouteTraversalDuration) * mRouteDistance;

            LineSegment ls = getSegmentFromRouteLocation(location);
            if (null == ls)
            {
                continue;
            }

            float dist = location - ls.startDist;

            Vector2 pt = ls.getPointByDistance(dist);

            Vector2 vec = ls.getVector();

            // The pointer is drawn black and rotated about its center to the segment direction, in
            // degrees.
            float rot = (float) (180 / Math.PI) * MathUtils.atan2(vec.y, vec.x);

            mBatch.setColor(Color.BLACK);
            mBatch.draw(mRoutePointer,
                    pt.x - (dims / 2),
                    pt.y - (dims / 2),
                    (dims / 2),
                    (dims / 2),
                    dims,
                    dims,
                    1,
                    1,
                    rot,
                    0,
                    0,
                    mRoutePointer.getWidth(),
                    mRoutePointer.getHeight(),
                    false,
                    false);
        }
    }

    /**
     * Shows note pins at their stored world positions, and the ghost note, if any, at half
     * opacity. The smaller, centered bubble icon is used when mWorldToScreenFactor times the image
     * width exceeds twice the screen width, or the same for height; for example, with a 2000-wide
     * image on a 1000-pixel screen, when the factor exceeds 1. Otherwise a larger pin is drawn
     * with its bottom edge at the note point. getMapNoteAt uses the same geometry, so the two must
     * change together.
     */
    private void drawMapNotes()
    {
        if (!(null != mMapNotes && mMapNotes.size() > 0) && null == mGhostNoteDrop)
        {
            return;
        }

        if (!mBatch.isDrawing())
        {
            mBatch.begin();
        }

        float sw = Gdx.graphics.getWidth();
        float sh = Gdx.graphics.getHeight();

        float bw = mBackgroundImage.getWidth();
        float bh = mBackgroundImage.getHeight();

        boolean useSmallIcon = mWorldToScreenFactor * bw > 2 * sw || mWorldToScreenFactor * bh > 2 * sh;

        float factor = mWorldToScreenFactor * Gdx.graphics.getDensity();
        float dimensions = (useSmallIcon ? 20 : 30) * factor;
        Texture t = useSmallIcon ? mIconPinBubble : mIconPinNote;

        if (null != mGhostNoteDrop)
        {
            mBatch.setColor(1, 1, 1, .5f);
            mBatch.draw(mIconPinNote, mGhostNoteDrop.x - (15 * factor), mGhostNoteDrop.y, 30 * factor, 30 * factor);
        }

        if (null != mMapNotes && mMapNotes.size() > 0)
        {
            mBatch.setColor(Color.WHITE);

            for (MapNote m : mMapNotes.values())
            {
                float x = m.x - (dimensions / 2);
                float y = m.y - (useSmallIcon ? (dimensions / 2) : 0);

                mBatch.draw(t, x, y, dimensions, dimensions);
            }
        }
    }

    /**
     * Draws a dark box with white text below the start booth, with the arrow image sitting on top
     * of the box, just under the booth. It is skipped when start/end labels are shown and a
     * destination booth exists.
     */
    private void drawYouAreHere()
    {
        if (!mShowYouAreHere ||
                null == mInitialRenderBooth ||
                null != mDestinationRenderBooth && mShowStartAndEnd)
        {
            return;
        }

        if (!mBatch.isDrawing())
        {
            mBatch.begin();
        }

        mFont.setColor(Color.WHITE);
        mFont.getData().setScale(mWorldToScreenFactor * Gdx.graphics.getDensity() * .8f);

        GlyphLayout gl = new GlyphLayout(mFont, mYouAreHereString);

        // The box adds 10 and 6 density-independent pixels of padding around the text and sits a
        // further 5 below the booth's bottom edge.
        float blockWidth = gl.width + (10 * mWorldToScreenFactor * Gdx.graphics.getDensity());
        float blockHeight = gl.height + (6 * mWorldToScreenFactor * Gdx.graphics.getDensity());
        float blockX = mInitialRenderBooth.computedX + (mInitialRenderBooth.computedWidth / 2) - (blockWidth / 2);
        float blockY = mInitialRenderBooth.computedY - blockHeight - (5 * mWorldToScreenFactor * Gdx.graphics.getDensity());

        mBatch.setColor(0, 0, 0, .75f);
        mBatch.draw(mPolyFill, blockX, blockY, blockWidth, blockHeight);

        mBatch.draw(mBubbleArrow,
                blockX + (blockWidth / 2) - ((mBubbleArrow.getWidth() * mWorldToScreenFactor * Gdx.graphics.getDensity()) / 2),
                blockY + (blockHeight),
                mBubbleArrow.getWidth() * mWorldToScreenFactor * Gdx.graphics.getDensity(),
                mBubbleArrow.getHeight() * mWorldToScreenFactor * Gdx.graphics.getDensity()
        );

        mBatch.setColor(Color.WHITE);

        // The text y is its top: the box bottom plus the text height plus half the spare height
        // centers it.
        mFont.draw(mBatch,
                gl,
                blockX + ((blockWidth - gl.width) / 2),
                blockY + (gl.height) + ((blockHeight - gl.height) / 2));
    }

    /**
     * Uses the same label layout as drawYouAreHere for the start and end booths, each drawn only
     * if known. All boxes and arrows are drawn with the dark tint first, then the color is reset
     * once for both texts.
     */
    private void drawStartAndEnd()
    {
        if (!mShowStartAndEnd ||
                null == mInitialRenderBooth &&
                        null == mDestinationRenderBooth)
        {
            return;
        }

        if (!mBatch.isDrawing())
        {
            mBatch.begin();
        }

        mFont.setColor(Color.WHITE);
        mFont.getData().setScale(mWorldToScreenFactor * Gdx.graphics.getDensity() * .8f);

        GlyphLayout startGl = null;
        float startBlockWidth = 0;
        float startBlockHeight = 0;
        float startBlockX = 0;
        float startBlockY = 0;

        boolean drawStart = false;
        boolean drawEnd = false;

        if (null != mInitialRenderBooth)
        {
            startGl = new GlyphLayout(mFont, mStartString);
            startBlockWidth = startGl.width + (10 * mWorldToScreenFactor * Gdx.graphics.getDensity());
            startBlockHeight = startGl.height + (6 * mWorldToScreenFactor * Gdx.graphics.getDensity());
            startBlockX = mInitialRenderBooth.computedX + (mInitialRenderBooth.computedWidth / 2) - (startBlockWidth / 2);
            startBlockY = mInitialRenderBooth.computedY - startBlockHeight - (5 * mWorldToScreenFactor * Gdx.graphics.getDensity());

            drawStart = true;
        }

        GlyphLayout endGl = null;
        float endBlockWidth = 0;
        float endBlockHeight = 0;
        float endBlockX = 0;
        float endBlockY = 0;

        if (null != mDestinationRenderBooth)
        {
            endGl = new GlyphLayout(mFont, mEndString);
            endBlockWidth = endGl.width + (10 * mWorldToScreenFactor * Gdx.graphics.getDensity());
            endBlockHeight = endGl.height + (6 * mWorldToScreenFactor * Gdx.graphics.getDensity());
            endBlockX = mDestinationRenderBooth.computedX + (mDestinationRenderBooth.computedWidth / 2) - (endBlockWidth / 2);
            endBlockY = mDestinationRenderBooth.computedY - endBlockHeight - (5 * mWorldToScreenFactor * Gdx.graphics.getDensity());

            drawEnd = true;
        }

        mBatch.setColor(0, 0, 0, .75f);

        if (drawStart)
        {
            mBatch.draw(mPolyFill, startBlockX, startBlockY, startBlockWidth, startBlockHeight);

            mBatch.draw(mBubbleArrow,
                    startBlockX + (startBlockWidth / 2) - ((mBubbleArrow.getWidth() * mWorldToScreenFactor * Gdx.graphics.getDensity()) / 2),
                    startBlockY + (startBlockHeight),
                    mBubbleArrow.getWidth() * mWorldToScreenFactor * Gdx.graphics.getDensity(),
                    mBubbleArrow.getHeight() * mWorldToScreenFactor * Gdx.graphics.getDensity()
            );
        }

        if (drawEnd)
        {
            mBatch.draw(mPolyFill, endBlockX, endBlockY, endBlockWidth, endBlockHeight);

            mBatch.draw(mBubbleArrow,
                    endBlockX + (endBlockWidth / 2) - ((mBubbleArrow.getWidth() * mWorldToScreenFactor * Gdx.graphics.getDensity()) / 2),
                    endBlockY + (endBlockHeight),
                    mBubbleArrow.getWidth() * mWorldToScreenFactor * Gdx.graphics.getDensity(),
                    mBubbleArrow.getHeight() * mWorldToScreenFactor * Gdx.graphics.getDensity()
            );
        }

        mBatch.setColor(Color.WHITE);

        if (drawStart)
        {
            mFont.draw(mBatch,
                    startGl,
                    startBlockX + ((startBlockWidth - startGl.width) / 2),
                    startBlockY + (startGl.height) + ((startBlockHeight - startGl.height) / 2));
        }

        if (drawEnd)
        {
            mFont.draw(mBatch,
                    endGl,
                    endBlockX + ((endBlockWidth - endGl.width) / 2),
                    endBlockY + (endGl.height) + ((endBlockHeight - endGl.height) / 2));
        }
    }

    /**
     * Linear scan for the first segment whose distance range holds location. At a shared boundary
     * the earlier segment wins, and a location past the end returns null.
     */
    private LineSegment getSegmentFromRouteLocation(
        float location)
    {
        Iterator<LineSegment> iterator = mRouteSegments.iterator();
        while (iterator.hasNext())
        {
            LineSegment segment = iterator.next();
            if (segment.startDist <= location && segment.endDist >= location)
            {
                return segment;
            }
        }

        return null;
    }

    /**
     * Searches from the last added exit backward, so the exit drawn on top wins when exits
     * overlap.
     */
    private MapExit getExitAt(Vector3 pos)
    {
        if (null == mBackgroundImage)
        {
            return null;
        }

        for (int i = mMapExits.size() - 1; i >= 0; i--)
        {
            MapExit exit = mMapExits.get(i);
            if (exit.isTapped(pos, mBackgroundImage.getHeight()))
            {
                return exit;
            }
        }

        return null;
    }

    /**
     * Mirrors the icon size and anchor used by drawMapNotes, so the tap area matches the drawn
     * pin.
     */
    private MapNote getMapNoteAt(Vector3 pos)
    {
        if (null == mBackgroundImage)
        {
            return null;
        }

        float sw = Gdx.graphics.getWidth();
        float sh = Gdx.graphics.getHeight();

        float bw = mBackgroundImage.getWidth();
        float bh = mBackgroundImage.getHeight();

        boolean useSmallIcon = mWorldToScreenFactor * bw > 2 * sw || mWorldToScreenFactor * bh > 2 * sh;

        float dimensions = (useSmallIcon ? 20 : 30) * mWorldToScreenFactor * Gdx.graphics.getDensity();
        if (null != mMapNotes)
        {
            Iterator<MapNote> iterator = mMapNotes.values().iterator();
            while (iterator.hasNext())
            {
                MapNote note = iterator.next();

                float x1 = note.x - (dimensions / 2);
                float y1 = note.y - (useSmallIcon ? (dimensions / 2) : 0);

                float x2 = x1 + dimensions;
                float y2 = y1 + dimensions;

                BoundingBox bb = new BoundingBox(new Vector3(x1, y1, 0), new Vector3(x2, y2, 0));
                if (bb.contains(pos))
                {
                    return note;
                }
            }
        }

        return null;
    }

    /**
     * Rectangular booths are tested before polygon booths, and the first hit in list order is
     * returned.
     */
    private RenderBooth getBoothAt(Vector3 pos)
    {
        if (null == mBackgroundImage)
        {
            return null;
        }

        for (RenderBooth b : mRectBooths)
        {
            if (b.isTapped(pos))
            {
                return b;
            }
        }
        for (RenderBooth b : mPolyBooths)
        {
            if (b.isTapped(pos))
            {
                return b;
            }
        }
        return null;
    }

    /**
     * Watermarks without bounds are skipped. Hit-testing uses the full mark rectangle, not the
     * letterboxed image.
     */
    private RenderWatermark getWatermarkAt(Vector3 pos)
    {
        if (null == mBackgroundImage)
        {
            return null;
        }

        if (null != mRenderMarks)
        {
            Iterator<RenderWatermark> iterator = mRenderMarks.iterator();
            while (iterator.hasNext())
            {
                RenderWatermark watermark = iterator.next();
                if (null == watermark.bounds)
                {
                    continue;
                }

                if (watermark.bounds.contains(pos))
                {
                    return watermark;
                }
            }
        }

        return null;
    }

    /**
     * Any touch stops inertia. Returning false leaves the detector free to recognise taps, pans
     * and pinches.
     */
    @Override
    public boolean touchDown(
        float x,
        float y,
        int pointer,
        int button)
    {
        resetFling();

        if (null != mCamera && mInteractionEnabled)
        {
            mTouchPoints++;
        }

        return false;
    }

    /**
     * Not part of GestureListener; MapDetector calls it. The count never goes below zero.
     */
    public boolean touchUp(
        float x,
        float y,
        int pointer,
        int button)
    {
        if (mTouchPoints > 0)
        {
            mTouchPoints--;
        }

        return false;
    }

    /**
     * Half the fling velocity, damped when zoomed in by min(factor, 1), becomes the total travel
     * for the inertia in render(). Example: a velocity of 2000 at factor 0.5 gives 500 world
     * units.
     */
    private void setFling(
        float x,
        float y)
    {
        mFling.x = Math.min(mWorldToScreenFactor, 1) * (x / 2);
        mFling.y = Math.min(mWorldToScreenFactor, 1) * (y / 2);

        mFlingRemaining = FLING_DURATION;
    }

    private void resetFling()
    {
        mFlingRemaining = 0;

        mLastFlingFactor = 0;
        mFling.x = mFling.y = 0;
    }

    /**
     * Used by enforceCameraBounds to stop inertia along an axis that hit the edge.
     */
    private void resetFlingX()
    {
        mFling.x = 0;
    }

    private void resetFlingY()
    {
        mFling.y = 0;
    }

    /**
     * Each tap restarts a 400 ms timer and raises mTapCount. When the timer finally fires, two or
     * more taps zoom in twofold at the last tap's point, and a single tap on a "dynamic" place is
     * passed to handleTap. The timer task runs on java.util.Timer's own thread, not inside
     * render().
     */
    @Override
    public boolean tap(
        float x,
        float y,
        int count,
        int button)
    {
        if (mInteractionEnabled && null != mCamera)
        {
            mCenterRouteOnResize = false;

            resetFling();

            // unproject converts screen pixels, with y pointing down, to world coordinates using
            // the current camera.
            Vector3 worldCoords = mCamera.unproject(new Vector3(x, y, 0));

            if (null != mTapTimer)
            {
                mTapTimer.cancel();
            }

            mTapTimer = new Timer();
            mTapTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    if (null != mTapTimer)
                    {
                        mTapTimer.cancel();
                        mTapTimer = null;
                    }

                    if (mTapCount > 1)
                    {
                        Log.d("AcceleratedMapRenderer", "Double tap");
                        zoomOnPoint(worldCoords, 2, .75f, 0);
                    }
                    else if ("dynamic".equals(mPlace.type))
                    {
                        handleTap(worldCoords);
                    }

                    mTapCount = 0;
                }
            }, 400);

            mTapCount++;

            // Any tap stops pending background reloads.
            mNextTextureImage = null;
        }

        return false;
    }

    /**
     * Resolves a single tap in priority order. While a note is being moved, the tap sets its new
     * position and ends the move. Otherwise an exit, then a note, then a booth, then a watermark
     * is reported to the fragment, and a tap on none of them does nothing.
     */
    private void handleTap(
        Vector3 worldCoords)
    {
        Log.d("AcceleratedMapRenderer", "Single tap");
        mNextTextureImage = null;

        if (null != mMoveNoteId)
        {
            mFragment.updateNotePosition(mMoveNoteId, worldCoords.x, worldCoords.y);
            mMoveNoteId = null;
        }
        else
        {
            MapExit e = getExitAt(worldCoords);

            if (null != e)
            {
                mFragment.exitTapped(e);
            }
            else
            {
                MapNote n = getMapNoteAt(worldCoords);

                if (null != n)
                {
                    mFragment.mapNoteTapped(n);
                }
                else
                {
                    RenderBooth b = getBoothAt(worldCoords);

                    if (null != b)
                    {
                        mFragment.boothTapped(b.booth);
                    }
                    else
                    {
                        RenderWatermark rm = getWatermarkAt(worldCoords);

                        if (null != rm)
                        {
                            mFragment.watermarkTapped(rm.watermark);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports the world point, and the booth under it or null, to the fragment; returning true
     * consumes the gesture.
     */
    @Override
    public boolean longPress(
        float x,
        float y)
    {
        if (mInteractionEnabled && null != mCamera && "dynamic".equals(mPlace.type))
        {
            Vector3 worldCoords = mCamera.unproject(new Vector3(x, y, 0));

            RenderBooth b = getBoothAt(worldCoords);

            mFragment.longTapAt(worldCoords.x, worldCoords.y, null != b ? b.booth : null);

            mNextTextureImage = null;

            return true;
        }

        return false;
    }

    /**
     * Inertia starts only once no fingers are counted as down; the velocity is the one the
     * detector reports.
     */
    @Override
    public boolean fling(
        float velocityX,
        float velocityY,
        int button)
    {
        if (0 == mTouchPoints)
        {
            setFling(velocityX, velocityY);
        }

        mNextTextureImage = null;

        return false;
    }

    /**
     * Converts finger movement from pixels to world units with the pixel factor. The camera moves
     * opposite to the finger in x and with it in y, because screen y points down. Example: a
     * 100-pixel drag to the right at factor 2 moves the camera 200 units left. Returns true to
     * consume the pan.
     */
    @Override
    public boolean pan(
        float x,
        float y,
        float deltaX,
        float deltaY)
    {
        if (null != mCamera && mInteractionEnabled)
        {
            resetFling();

            mCenterRouteOnResize = false;
            mCamera.translate(-deltaX * mWorldToScreenFactor, mWorldToScreenFactor * deltaY, 0);

            enforceCameraBounds();

            mCamera.update();

            saveCameraDetails();

            mNextTextureImage = null;

            return true;
        }

        return false;
    }

    /**
     * Keeps the camera center where the view stays over the image, plus a margin of 5
     * density-independent pixels. When the image is wider than the view, x stays between half the
     * view width and the image width minus that half; when it is narrower, x is held at the image
     * center, or within the margin of it. Example: image 4000 wide and view 1000 wide keep x in
     * 500..3500, widened by the margin. Inertia is cancelled on any axis that had to be clamped.
     */
    private void enforceCameraBounds()
    {
        if (!mEnforceBounds || null == mBackgroundImage)
        {
            return;
        }

        float camHeight = mCamera.viewportHeight;
        float camWidth = mCamera.viewportWidth;
        float imgWidth = mBackgroundImage.getWidth();
        float imgHeight = mBackgroundImage.getHeight();

        float buffer = 5 * mWorldToScreenFactor * Gdx.graphics.getDensity();

        float boundsLeft, boundsRight, boundsUp, boundsDown;

        if (imgWidth > camWidth)
        {
            boundsLeft = camWidth / 2;
            boundsRight = imgWidth - (camWidth / 2);
        }
        else
        {
            boundsLeft = imgWidth / 2;
            boundsRight = imgWidth / 2;
        }

        if (imgHeight > camHeight)
        {
            boundsUp = imgHeight - (camHeight / 2);
            boundsDown = camHeight / 2;
        }
        else
        {
            boundsUp = imgHeight / 2;
            boundsDown = imgHeight / 2;
        }

        if (imgWidth > camWidth || imgWidth > camWidth - (buffer * 2))
        {
            boundsLeft -= buffer;
            boundsRight += buffer;
        }

        if (imgHeight > camHeight || imgHeight > camHeight - (buffer * 2))
        {
            boundsDown -= buffer;
            boundsUp += buffer;
        }

        Vector3 camPos = new Vector3(mCamera.position);

        if (camPos.x < boundsLeft || camPos.x > boundsRight)
        {
            resetFlingX();
        }

        if (camPos.y < boundsDown || camPos.y > boundsUp)
        {
            resetFlingY();
        }

        camPos.x = MathUtils.clamp(camPos.x, boundsLeft, boundsRight);
        camPos.y = MathUtils.clamp(camPos.y, boundsDown, boundsUp);

        mCamera.position.set(camPos);

        mCamera.update();
    }

    @Override
    public boolean panStop(
        float velocityX,
        float velocityY,
        int pointer,
        int button)
    {
        return false;
    }

    /**
     * Pinch zoom: the camera size becomes the size at pinch start times initialDistance /
     * distance, so spreading the fingers to twice the distance halves the size. After resizing,
     * the camera is shifted so the world point recorded by pinch() is back under the pinch
     * midpoint. The booth text countdown is reloaded to 150 ms, and mZooming hides text until it
     * fires.
     */
    @Override
    public boolean zoom(
        float initialDistance,
        float distance)
    {
        if (mInteractionEnabled && null != mCamera)
        {
            resetFling();

            mCenterRouteOnResize = false;

            // A new initialDistance marks a new pinch, so the starting size is captured again.
            if (mLastZoomDistance != initialDistance)
            {
                mLastZoomDistance = initialDistance;
                mZoomStartingScale = mCameraSize;
            }

            mZooming = true;

            float scale = initialDistance / distance;

            mCameraSize = mZoomStartingScale * scale;

            mCameraSize = MathUtils.clamp(mCameraSize, mMinCameraSize, mMaxCameraSize);

            refreshCamera();

            Vector3 wpAtOrigScreenPoint = mCamera.unproject(new Vector3(mZoomTargetScreenPoint));
            Vector3 translate = new Vector3(mZoomCenterPoint).sub(wpAtOrigScreenPoint);
            mCamera.translate(translate.x, translate.y);

            enforceCameraBounds();

            mBoothContentUpdate = BOOTH_CONTENT_UPDATE_INTERVAL;
            mBoothContentUpdateEnabled = true;

            mNextTextureImage = null;
        }

        return false;
    }

    /**
     * Records the midpoint of the initial finger positions, and the world point under it, for
     * zoom() to use.
     */
    @Override
    public boolean pinch(
        Vector2 initialPt1,
        Vector2 initialPt2,
        Vector2 currentPt1,
        Vector2 currentPt2)
    {
        if (mInteractionEnabled && null != mCamera)
        {
            mZoomTargetScreenPoint = new Vector3((initialPt1.x + initialPt2.x) / 2, (initialPt1.y + initialPt2.y) / 2, 0);
            Log.d("AcceleratedMapRenderer", "pinch() screen center point: " + mZoomTargetScreenPoint.toString());
            mZoomCenterPoint = mCamera.unproject(new Vector3(mZoomTargetScreenPoint));
            Log.d("AcceleratedMapRenderer", "pinch() world center point: " + mZoomCenterPoint.toString());
        }

        return false;
    }

    /**
     * pause and resume only log and defer to ApplicationAdapter.
     */
    @Override
    public void pause()
    {
        Log.d("AcceleratedMapRenderer", "pause()");
        super.pause();
    }


    @Override
    public void resume()
    {
        Log.d("AcceleratedMapRenderer", "resume()");
        super.resume();
    }
}
