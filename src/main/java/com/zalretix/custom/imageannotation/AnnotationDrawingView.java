/*
 * Shows a bitmap scaled to the view's width and centred vertically, and lets the user pan and
 * pinch-zoom it or, when not read-only, draw freehand strokes that become annotations.
 * onTouchEvent feeds the scale detector, maps each touch into canvas coordinates and dispatches by
 * action to stroke building, dragging an existing annotation, or the pan/zoom helpers. Each
 * annotation keeps its stroke segments in image units scaled by the photo location's
 * pointX/pointY, while regionMap holds a view-space Path and Region per annotation for drawing and
 * hit testing. The bitmap must be set before the first draw, and clipBounds is only assigned in
 * draw, so touch handling relies on a prior draw.
 */
package com.zalretix.custom.imageannotation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.RegionIterator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.annotation.Annotation;
import app.annotation.Bounds;
import app.annotation.RegionListener;
import app.annotation.Stroke;
import app.annotation.TouchMode;
import app.form.AnnotatedPhoto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AnnotationDrawingView extends View {
	
	private Context context;
	
	// scale and translate
	private ScaleGestureDetector scaleDetector;
	/**
	 * Position of the active pointer at the previous event, used to turn one-finger moves into pan
	 * deltas.
	 */
	private float lastTouchX, lastTouchY;
	/**
	 * Scale focus at the previous event; draw also uses it as the zoom pivot once no scale gesture
	 * is in progress.
	 */
	private float focusX, focusY;
	/**
	 * onScale clamps scale into the range minScale to maxScale.
	 */
	private static float minScale = 0.75f;
	private static float maxScale = 2.0f;
	/**
	 * Canvas clip bounds captured in draw after the matrix is applied; onTouchEvent adds its
	 * left/top to map touches into canvas space.
	 */
	private Rect clipBounds;
	private float scale = 1.0f;
	private float translateX;
	private float translateY;
	/**
	 * INVALID_POINTER_ID means no pan pointer is tracked; drawing and annotation dragging in
	 * ACTION_MOVE only run in that state.
	 */
	private int activePointerId = MotionEvent.INVALID_POINTER_ID;
	/**
	 * Incremented once per touch event received.
	 */
	int touchCount = 0;
	/**
	 * DRAG and ZOOM route moves to the pan helpers; NONE routes them to drawing or annotation
	 * dragging.
	 */
	TouchMode gestureMode = TouchMode.NONE;

	// annotation attributes
	private Paint drawPaint, tempPaint;
	/**
	 * Stroke in progress, in view coordinates, drawn every frame until finishStroke hands a copy
	 * to a new annotation.
	 */
	private Path strokePath;
	/**
	 * Last accepted stroke point; extendStroke measures its 4 px threshold from here.
	 */
	private float lastX, lastY;
	/**
	 * Blue highlight of the selected annotation, drawn on top of everything else.
	 */
	private Path tempPath = new Path();
	/**
	 * Total view-space offset of the selected annotation since ACTION_DOWN, applied once to its
	 * image-space segments on ACTION_UP.
	 */
	private float accumulatedDx = 0, accumulatedDy = 0;
	private Region selectedRegion;
	private RegionEntry selectedEntry;
	private RegionListener listener;
    /**
     * Segments of the stroke in progress, already converted to image units.
     */
    private List<Stroke> pathSegments = new ArrayList<Stroke>();
    private Map<Region, RegionEntry> regionMap = new HashMap<Region, RegionEntry>();
	
	// bitmap
    private int bitmapHeight;
	private Bitmap bitmap;
	private Paint bitmapPaint;
	
	
	/**
	 * Destination of the bitmap: full view width, shifted down by half the spare height when the
	 * scaled bitmap is shorter than the view.
	 */
	private Rect clipRect = new Rect();


	private AnnotatedPhoto imageObject;
	
	/**
	 * Starts true, so touches only pan until setReadOnly(false).
	 */
	private boolean readOnly = true;
	private boolean zoomDisabled;
	
	private List<Annotation> annotations = new ArrayList<Annotation>();

	public AnnotationDrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}
	
	
	private class RegionEntry {
	    public Path path;
	    public Annotation annotation;
	}

	/**
	 * Adds a quadratic segment only once the finger has moved at least 4 px on either axis, using
	 * the previous point as control point and the midpoint as end point. For example from
	 * (100,100) a move to (103,102) is ignored, while (106,102) adds a segment with control
	 * (100,100) and end (103,101).
	 */
	private void extendStroke(float x, float y) {
		float dx = Math.abs(x - lastX);
		float dy = Math.abs(y - lastY);
		if (dx >= 4 || dy >= 4) {
		    Stroke s = new Stroke();
		    Bounds p = new Bounds();
		    p.left = (int) lastX;
		    p.top = (int) lastY;
		    p.right = (int) ((lastX + x) / 2);
		    p.bottom = (int) ((lastY + y) / 2);
		    s.setPoints(p);
		    s.setType(Stroke.TYPE_QUERY);
		    // The view path must take the point before toImagePoint, which overwrites the same
		    // Bounds fields in place.
		    strokePath.quadTo(p.left, p.top, p.right, p.bottom);
		    // Converts the Bounds already stored in s, so the saved segment ends up in image
		    // units.
		    toImagePoint(p);
		    pathSegments.add(s);
			lastX = x;
			lastY = y;
		}
	}
	
	/**
	 * A MOVE segment carries only left/top; right and bottom stay unset.
	 */
	private void startStroke(float x, float y) {
		strokePath.moveTo(x, y);
        Stroke s = new Stroke();
        Bounds p = new Bounds();
        p.left = (int) x;
        p.top = (int) y;
        s.setPoints(p);
        s.setType(Stroke.TYPE_MOVE);
	    toImagePoint(p);
        pathSegments.add(s);
		lastX = x;
		lastY = y;
	}
	
	/**
	 * Closes the stroke with a line to the last point and turns its enclosed area into a Region;
	 * if that region is empty the stroke is discarded instead of becoming an annotation.
	 */
	private void finishStroke() {
		strokePath.lineTo(lastX, lastY);
		// The stored path is a separate copy of strokePath.
		Path path = new Path(strokePath);
		Region region = regionOf(path);
		RegionIterator iterator = new RegionIterator(region);
		Rect rect = new Rect();
		
		// next returns false when the region has no rectangles, e.g. for a perfectly straight
		// horizontal stroke whose bounds have zero height.
		if (!iterator.next(rect)) {
			strokePath.reset();
			pathSegments.clear();
			return;
		}
		
		Annotation annotation = new Annotation();
		// The frame is the region's bounding box converted to image units.
		annotation.setFrame(toImagePoint(Bounds.fromRect(region.getBounds())));
		annotation.setPath(pathSegments);
		annotations.add(annotation);
		
		RegionEntry entry = new RegionEntry();
		entry.annotation = annotation;
		entry.path = path;
		regionMap.put(region, entry);
		
		fireAnnotationAdded(region, annotation);

		// Fresh objects so the new annotation keeps the list given to setPath and the finished
		// stroke is drawn only through regionMap.
		strokePath = new Path();
		pathSegments = new ArrayList<Stroke>();
	}
	
	/**
	 * Converts a view-space drag offset into image units and shifts every field of each segment.
	 * With width 1000 and pointX 2000, dx 10 moves left and right by 20; y uses bitmapHeight and
	 * pointY the same way. A null list is ignored.
	 */
	private void translateSegments(List<Stroke> pathSegments, float dx, float dy) {
	    if (pathSegments == null) return;
	    
	    for (Stroke s : pathSegments) {
	        Bounds p = s.getPoints();
	        p.left += dx / (getWidth()) * imageObject.getLocation().pointX;
	        p.top += dy / bitmapHeight * imageObject.getLocation().pointY;
	        p.right += dx / (getWidth()) * imageObject.getLocation().pointX;
	        p.bottom += dy / bitmapHeight * imageObject.getLocation().pointY;
	    }
	}
	
    /**
     * Inverse of toImagePoint, returning a new Bounds and leaving the input untouched; it
     * recomputes the scaled height and top offset from the bitmap rather than reading clipRect.
     * With pointX 2000 and width 1000, left 500 maps to 250.
     */
    private Bounds toViewPoint(Bounds p) {
	    int height = computeBitmapHeight(bitmap.getWidth(), bitmap.getHeight());
	    int top = height < getHeight() ? (getHeight() - height) / 2 : 0;
	    Bounds n = new Bounds();
	    n.left = p.left / imageObject.getLocation().pointX * getWidth();
	    n.top = p.top / imageObject.getLocation().pointY * height + top;
	    n.right = p.right / imageObject.getLocation().pointX * getWidth();
	    n.bottom = p.bottom / imageObject.getLocation().pointY * height + top;
	    return n;
	}

	/**
	 * Mutates and returns the same Bounds; the vertical offset comes from clipRect.top as set by
	 * the last draw.
	 */
	private Bounds toImagePoint(Bounds p) {
	    p.left = p.left / getWidth() * imageObject.getLocation().pointX;
	    p.top = (p.top - clipRect.top) / bitmapHeight * imageObject.getLocation().pointY;
	    p.right = p.right / getWidth() * imageObject.getLocation().pointX;
	    p.bottom = (p.bottom - clipRect.top) / bitmapHeight * imageObject.getLocation().pointY;
	    return p;
	}

    /**
     * Clips to the path's own bounding box so the region is the area the path encloses; truncating
     * the float bounds to int can drop a fractional edge.
     */
    private Region regionOf(Path path) {
	    Region region = new Region();
	    RectF bounds = new RectF();
	    path.computeBounds(bounds, true);
        Region clip = new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
	    region.setPath(path, clip);
	    return region;
	}
	
	/**
	 * Outside a scale gesture it records the first pointer's position and id for dragging; during
	 * one it records the focus point for zooming.
	 */
	private void startGesture(MotionEvent event) {
	    if (!scaleDetector.isInProgress()) {
	        final float x = event.getX();
	        final float y = event.getY();
	        lastTouchX = x;
	        lastTouchY = y;
	        // Save the ID of this pointer (for dragging)
	        activePointerId = event.getPointerId(0);
	    } else {
            // scale in progress: remember the focus point
            final float focusX = scaleDetector.getFocusX();
            final float focusY = scaleDetector.getFocusY();
            this.focusX = focusX;
            this.focusY = focusY;
	    }
	}
	
    /**
     * Recomputes every view-space path and region from the image-space segments, since view
     * coordinates depend on the current size.
     */
    private void rebuildRegions() {
        regionMap.clear();
        for (Annotation a : annotations) {
            Path path = new Path();
            for (int i = 0; i < a.getPath().size(); i++) {
                Stroke s = a.getPath().get(i);
                Bounds p = toViewPoint(s.getPoints());
                // MOVE starts a subpath and QUERY adds a quadratic curve; segments of any other
                // type are skipped.
                if (s.getType().equals(Stroke.TYPE_MOVE)) {
                    path.moveTo(p.left, p.top);
                } else if (s.getType().equals(Stroke.TYPE_QUERY)) {
                    path.quadTo(p.left, p.top, p.right, p.bottom);
                }
            }
            
            Region region = regionOf(path);
            RegionEntry re = new RegionEntry();
            re.path = path;
            re.annotation = a;
            regionMap.put(region, re);
        }
        
        invalidate();
    }
    
	private void drawTempPath(Canvas canvas) {
		if (tempPath != null) {
			canvas.drawPath(tempPath, tempPaint);
		}
	}
	
	/**
	 * Draws every annotation path in red, in regionMap's iteration order.
	 */
	private void drawAnnotations(Canvas canvas) {
	    for (Map.Entry<Region, RegionEntry> e : regionMap.entrySet()) {
	        canvas.drawPath(e.getValue().path, drawPaint);
	    }
	}

	private void init() {
		drawPaint = new Paint();
		drawPaint.setAntiAlias(true);
		drawPaint.setDither(true);
		drawPaint.setColor(Color.RED);
		drawPaint.setStyle(Paint.Style.STROKE);
		drawPaint.setStrokeJoin(Paint.Join.ROUND);
		drawPaint.setStrokeCap(Paint.Cap.ROUND);
		drawPaint.setStrokeWidth(10);
		strokePath = new Path();
		
		bitmapPaint = new Paint();
		bitmapPaint.setColor(Color.RED);
		
		tempPaint = new Paint();
		tempPaint.setAntiAlias(true);
		tempPaint.setDither(true);
		tempPaint.setColor(Color.BLUE);
		tempPaint.setStrokeWidth(15);
		tempPaint.setStyle(Paint.Style.STROKE);
		tempPaint.setStrokeJoin(Paint.Join.ROUND);
		tempPaint.setStrokeCap(Paint.Cap.ROUND);
		// The detector reports to ScaleListener, which updates scale.
		scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
	}

	/**
	 * onScale multiplies the running scale by each step's factor and clamps it; e.g. 1.8 times 1.2
	 * gives 2.16, clamped to 2.0.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	    @Override
	    public boolean onScale(ScaleGestureDetector detector) {
	        scale *= detector.getScaleFactor();
	        scale = Math.max(minScale, Math.min(scale, maxScale));
	        return true;
	    }
	    
	    @Override
	    public void onScaleEnd(ScaleGestureDetector detector) {
            // Redraws and tells the listener, if set, that the gesture ended.
            invalidate();
            if (listener != null) {
                listener.onGestureEnd();
            }
	        super.onScaleEnd(detector);
	    }
	    
	    @Override
	    public boolean onScaleBegin(ScaleGestureDetector detector) {
	        return super.onScaleBegin(detector);
	    }
	}
	
    /**
     * Without a scale gesture it adds the active pointer's movement since the previous event to
     * the translation; during one it adds the focus point's movement instead. findPointerIndex
     * needs activePointerId to still be down.
     */
    private void panWhileZooming(MotionEvent event) {
        if (!scaleDetector.isInProgress()) {
            final int pointerIndex = event.findPointerIndex(activePointerId);
            final float x = event.getX(pointerIndex);
            final float y = event.getY(pointerIndex);

            final float dx = x - lastTouchX;
            final float dy = y - lastTouchY;

            translateX += dx;
            translateY += dy;
            invalidate();
            lastTouchX = x;
            lastTouchY = y;
        } else {
            final float focusX = scaleDetector.getFocusX();
            final float focusY = scaleDetector.getFocusY();
            
            final float dx = focusX - this.focusX;
            final float dy = focusY - this.focusY;

            translateX += dx;
            translateY += dy;
            invalidate();
            this.focusX = focusX;
            this.focusY = focusY;
        }
    }

    /**
     * Same steps as panWhileZooming, used while in DRAG mode.
     */
    private void dragPan(MotionEvent event) {
        if (!scaleDetector.isInProgress()) {
            final int pointerIndex = event.findPointerIndex(activePointerId);
            final float x = event.getX(pointerIndex);
            final float y = event.getY(pointerIndex);

            final float dx = x - lastTouchX;
            final float dy = y - lastTouchY;

            translateX += dx;
            translateY += dy;
            invalidate();
            lastTouchX = x;
            lastTouchY = y;
        } else {
            final float focusX = scaleDetector.getFocusX();
            final float focusY = scaleDetector.getFocusY();
            
            final float dx = focusX - this.focusX;
            final float dy = focusY - this.focusY;

            translateX += dx;
            translateY += dy;
            invalidate();
            this.focusX = focusX;
            this.focusY = focusY;
        }
    }

    /**
     * On ACTION_POINTER_UP it resets the reference point so the next move does not jump. If the
     * lifted finger was the active one, the other of the first two pointers takes over, e.g.
     * lifting index 0 hands over to index 1.
     */
    private void retargetPointer(MotionEvent event) {
        // We still have at least one finger down so choose that for focus point
        if (scaleDetector.isInProgress()) {
            final float focusX = scaleDetector.getFocusX();
            final float focusY = scaleDetector.getFocusY();
            this.focusX = focusX;
            this.focusY = focusY;
        } else {
            final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            final int pointerId = event.getPointerId(pointerIndex);
            if (pointerId == this.activePointerId) {
                // Pick a new pointer to pick up the slack.
                final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                lastTouchX = event.getX(newPointerIndex);
                lastTouchY = event.getY(newPointerIndex);
                activePointerId = event.getPointerId(newPointerIndex);
            } else {
                final int activeIndex = event.findPointerIndex(this.activePointerId);
                lastTouchX = event.getX(activeIndex);
                lastTouchY = event.getY(activeIndex);
            }
        }
    }

    /**
     * Returns the first region containing the point in HashMap order, so with overlapping
     * annotations either may be returned; null when none matches.
     */
    private Region findRegionAt(float x, float y) {
        Iterator<Map.Entry<Region, RegionEntry>> iterator = regionMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Region, RegionEntry> e = iterator.next();
            Region region = e.getKey();
            if (region.contains((int) x, (int) y)) {
                return region;
            }
        }
        
        return null;
    }

    /**
     * Rebuilds the matrix every frame: scale about the live focus during a gesture, else about the
     * last stored focus.
     */
    @Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
        final Matrix matrix = new Matrix();
        if (scaleDetector.isInProgress()) {
            matrix.preScale(scale, scale,
                    scaleDetector.getFocusX(), scaleDetector.getFocusY());
        } else {
            matrix.preScale(scale, scale, focusX, focusY);
        }
         
        // translateX/translateY are applied only in DRAG mode; in other modes they are kept but
        // not drawn.
        if (gestureMode == TouchMode.DRAG) {
            matrix.postTranslate(translateX, translateY);
        }
        
        // set matrix
        canvas.setMatrix(matrix);
        
        // Clip bounds are read in canvas coordinates after the matrix, which onTouchEvent uses to
        // map touches.
        clipBounds = canvas.getClipBounds();
        
        clipRect.left = 0;
        // E.g. a 2000x1500 bitmap in a 1000 px wide, 1200 px high view gives height 750, top 225
        // and clipRect 0,225,1000,975.
        bitmapHeight = computeBitmapHeight(bitmap.getWidth(), bitmap.getHeight());
        if (bitmapHeight < getHeight()) {
            clipRect.top = (getHeight() - bitmapHeight) / 2;
        } else {
            clipRect.top = 0;
        }
        clipRect.right = getWidth();
        clipRect.bottom = clipRect.top + bitmapHeight;
        
        // Clipping to the bitmap area keeps strokes outside the image from being drawn.
        canvas.clipRect(clipRect);
        
        // draw bitmap
        canvas.drawBitmap(this.bitmap, null, clipRect, bitmapPaint);

        // draw freehand line
		canvas.drawPath(strokePath, drawPaint);
		
		// Annotations are drawn over the current stroke, and the highlight goes last so it stays
		// on top.
		drawAnnotations(canvas);
		
		// draw temp path
		drawTempPath(canvas);
	}

    /**
     * Does nothing for a region that is not a key in regionMap; otherwise clears its path and the
     * highlight and removes it from both collections.
     */
    public void removeAnnotation(Region region, Annotation annotation) {
        RegionEntry entry = regionMap.get(region);
        if (entry != null) {
            entry.path.reset();
            clearTempPath();
            invalidate();
            regionMap.remove(region);
            annotations.remove(annotation);
        }
    }

    /**
     * Paths depend on the view size, so they are rebuilt on every resize.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        rebuildRegions();
    }

    @Override
	public boolean onTouchEvent(MotionEvent event) {
	    
	    if (zoomDisabled) return true;
	            
	    // The detector sees the event first so isInProgress reflects it below.
	    scaleDetector.onTouchEvent(event);

		// Undoes the scale and adds the clip origin; e.g. scale 2, clipBounds.left 250 and touch x
		// 300 give 400.
		float x = (event.getX() / scale + clipBounds.left);
		float y = (event.getY() /scale + clipBounds.top);
		touchCount++;
		
		int pointerCount =  event.getPointerCount();

		// Hit test runs for every event, but only ACTION_DOWN uses it.
		Region region = findRegionAt(x, y);
		
		switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // In read-only mode a first finger starts a drag pan.
                if (readOnly) {
                    startGesture(event);
                    gestureMode = TouchMode.DRAG;
                } else {
                    // Drawing only starts for a single finger when no pan pointer is tracked.
                    if (pointerCount == 1 && activePointerId == MotionEvent.INVALID_POINTER_ID) {
                        startStroke(x, y);
                        invalidate();

                        // Touching an annotation selects it, copies its path into the highlight
                        // and notifies the listener; an empty spot clears the selection.
                        if (region != null) {
                            selectedRegion = region;
                            selectedEntry = entryFor(region);
                            tempPath.set(copyPath(selectedEntry.path));
                            invalidate();
                            fireAnnotationSelected(selectedRegion, selectedEntry.annotation);
                        } else {
                            selectedEntry = null;
                            selectedRegion = null;
                            tempPath.reset();
                            if (listener != null) {
                                listener.onGestureStart();
                            }
                            invalidate();
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (gestureMode == TouchMode.NONE &&
                        activePointerId == MotionEvent.INVALID_POINTER_ID) {
                    // Moves the selected annotation by the delta since the last event, rebuilding
                    // its region in place and adding to the running offset.
                    if (this.selectedEntry != null && selectedRegion != null && !readOnly) {
                        float dx = x - lastX;
                        float dy = y - lastY;
                        accumulatedDx += dx;
                        accumulatedDy += dy;
                        Path p = this.selectedEntry.path;
                        p.offset(dx, dy);
                        tempPath.offset(dx, dy);
                        selectedRegion.set(regionOf(p));
                        invalidate();
                    } else if (!readOnly) {
                        extendStroke(x, y);
                        invalidate();
                        clearTempPath();
                        // Returning here skips the lastX/lastY update below, so extendStroke's
                        // threshold keeps measuring from its last accepted point.
                        return true;
                    }
                } else if (gestureMode == TouchMode.DRAG && activePointerId != MotionEvent.INVALID_POINTER_ID) {
                    dragPan(event);
                } else if (gestureMode == TouchMode.ZOOM && activePointerId != MotionEvent.INVALID_POINTER_ID) {
                    panWhileZooming(event);
                }
                
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // Lifting one of several fingers ends pan or zoom and returns to NONE.
                if (gestureMode == TouchMode.DRAG || gestureMode == TouchMode.ZOOM) {
                    retargetPointer(event);
                    gestureMode = TouchMode.NONE;
                }
                
                break;
            }
            case MotionEvent.ACTION_UP: {
                // Clearing the pointer lets the next ACTION_DOWN draw again.
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                if (gestureMode == TouchMode.NONE) {
                    if (selectedEntry != null || selectedRegion != null) {
                        if (selectedEntry != null) {
                            tempPath.set(selectedEntry.path);
                            // The image segments move once by the total offset; dragging 10 px
                            // then 5 px gives a single shift of 15.
                            if (accumulatedDx != 0 || accumulatedDy != 0) {
                                translateSegments(selectedEntry.annotation.getPath(), accumulatedDx, accumulatedDy);
                            }
                            accumulatedDx = accumulatedDy = 0;
                            invalidate();
                        }
                    } else {
                        // With nothing selected, the finger lifting ends a stroke.
                        finishStroke();
                        invalidate();
                    }
                } else {
                    if (gestureMode == TouchMode.DRAG || gestureMode == TouchMode.ZOOM) {
                        invalidate();
                    }
                }
                
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                // A second finger starts a zoom gesture.
                if (pointerCount == 2) {
                    // zoom begin
                    startGesture(event);
                    gestureMode = TouchMode.ZOOM;
                }
                
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            }
		}
		
		// Updated after the switch, except while extending a stroke, so the next MOVE computes
		// its delta from this event.
		// startStroke sets the same fields.
		lastX = x;
		lastY = y;
        return true;
	}

    public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		invalidate();
	}

    private Path copyPath(Path original) {
        // Returns the given path itself; tempPath.set at the caller copies its contents.
        return original;
	}

	private void clearTempPath() {
		if (tempPath != null) {
			tempPath.reset();
		}
	}
	
    private RegionEntry entryFor(Region region) {
        return regionMap.get(region);
    }

	public List<Annotation> getAnnotations() {
		return annotations;
	}

	public void setAnnotationEventListener(RegionListener listener) {
		this.listener = listener;
	}

	private int computeBitmapHeight(int width, int height) {
	    // Scales the bitmap height to the view width; e.g. 4000x3000 in a 1080 px wide view gives
	    // 810.
	    return (int) ((float) height / (float) width * getWidth());
	}
	
    private void fireAnnotationSelected(Region region, Annotation annotation) {
        // Notifies the listener, if set, through onRegionExited when an existing annotation is
        // touched.
        if (listener != null) listener.onRegionExited(region, annotation);
    }
	
    private void fireAnnotationAdded(Region region, Annotation annotation) {
		// Notifies the listener, if set, through onRegionEntered after a stroke becomes an
		// annotation.
		if (listener != null) listener.onRegionEntered(region, annotation);
	}

	public void setAnnotations(List<Annotation> annotationList) {
		// A null list is ignored; otherwise the list is kept by reference and its regions are
		// built on the next size change.
		if (annotationList == null) return;
		this.annotations = annotationList;
	}
	
	public void setImageObject(AnnotatedPhoto imageObject) {
		this.imageObject = imageObject;
	}
	
	public void setReadOnly(boolean value) {
		this.readOnly = value;
	}
	
	public boolean isReadOnly() {
		return this.readOnly;
	}
	
	public void setDisableZoom(boolean value) {
	    // When true, onTouchEvent consumes every event without acting on it.
	    this.zoomDisabled = value;
	}
	
	public void setGestureMode(TouchMode mode) {
	    // draw applies the pan translation only while this is DRAG.
	    this.gestureMode = mode;
	}
}
