/*
 * Measures an ImageView so that its box follows the drawable's intrinsic aspect ratio. The
 * constructor reads fixed settings from XML attributes: which side or sides to adjust, an optional
 * ancestor id, and width and height fractions. onMeasure first shrinks the space allowed by the
 * measure specs to a fraction of that ancestor's size. It then derives the adjusted side or sides
 * from the drawable and passes exact specs to ImageView's own measuring. Any case it cannot handle
 * falls back to the incoming specs.
 */
package com.mivorio.dev588280.app716375;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
* ImageView that can size itself to keep the drawable's aspect ratio,
* optionally limited by a fraction of the size of a reference ancestor view.
*/
public class AspectRatioImageView extends ImageView {

   public AspectRatioImageView(Context context, AttributeSet attrs) {
	   this(context, attrs, 0);
   }

	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * -1 when no reference view attribute is set, which skips the ancestor search.
	 */
	private final int referenceViewId;
	/**
	 * Fractions of the reference view's size; both default to 1.0, and if both stay 1.0 the
	 * reference view is ignored.
	 */
	private final double widthRatio;
	private final double heightRatio;

	   public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		   super(context, attrs, defStyle);
	
		   // Read attrs
	       TypedArray typedArray = context.obtainStyledAttributes(attrs, Attrs.Styleable.AspectRatioImageView, defStyle, 0);
	       // The adjust attribute is a bit mask: 0x01 adjusts width, 0x02 adjusts height, and 3
	       // enables both.
	       adjustWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 1;
	       adjustHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 2;
	       referenceViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
	       widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
	       heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
	       // All values are already copied into final fields, so the TypedArray can go back to the
	       // pool here.
	       typedArray.recycle();
	   }
	   
	   @Override
	   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		   int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		   int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		   int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		   int heightSize = MeasureSpec.getSize(heightMeasureSpec);
	
		   int totalPaddingWidth = getPaddingLeft() + getPaddingRight();
		   int totalPaddingHeight = getPaddingTop() + getPaddingBottom();
		   // Content space is the spec size minus padding; the reference view below can only lower
		   // these limits, never raise them.
		   double constrainToWidth = MeasureSpec.getSize(widthMeasureSpec) - totalPaddingWidth;
		   double constrainToHeight = MeasureSpec.getSize(heightMeasureSpec) - totalPaddingHeight;
		   if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			   // Search for the reference view
			   // The climb stops at the top view, whose parent (the window's root) is not a View.
			   View parent = getParent() instanceof View ? (View) getParent() : null;
			   while (parent != null) {
				   if (parent.getId() == referenceViewId) {
					   ViewGroup.LayoutParams params = parent.getLayoutParams();
					   if (params != null) {
						   double parentWidth;
						   // A positive fixed layout size is used first, since MATCH_PARENT and
						   // WRAP_CONTENT are negative constants; otherwise the last measured size
						   // is scaled.
						   if (params.width > 0) {
							   parentWidth = params.width*widthRatio - totalPaddingWidth;
						   } else {
							   parentWidth = parent.getMeasuredWidth()*widthRatio - totalPaddingWidth;
						   }
						   double parentHeight;
						   if (params.height > 0) {
							   parentHeight = params.height*heightRatio - totalPaddingHeight;
						   } else {
							   parentHeight = parent.getMeasuredHeight()*heightRatio -totalPaddingHeight;
						   }
						   // Only a positive ancestor limit that is smaller takes effect, e.g. an
						   // ancestor 1000 px wide with widthRatio 0.5 and 20 px padding gives
						   // 480, which replaces a constraint of 700 but not one of 300.
						   constrainToHeight = (parentHeight > 0 && constrainToHeight > parentHeight) ? parentHeight : constrainToHeight;
						   constrainToWidth = (parentWidth > 0 && constrainToWidth > parentWidth) ? parentWidth : constrainToWidth;
					   }
					   // Only the nearest ancestor with the id is used, even when its layout
					   // params are null.
					   break;
				   }
				   parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			   }
		   }
	
		   Drawable d = getDrawable();
		   if (d != null) {
			   if (adjustWidth && adjustHeight) {
				   double sourceWidth = d.getIntrinsicWidth();
				   double sourceHeight = d.getIntrinsicHeight();
				   if (sourceWidth > 0 && sourceHeight > 0) {
					   // The smaller scale keeps the image inside both limits, e.g. a 200x100
					   // source in 400x400 gives scales 2 and 4, so scale 2 and 400x200 content
					   // plus padding; abs keeps the scale non-negative if padding exceeds the
					   // spec size.
					   double scale = Math.min(Math.abs(constrainToWidth / sourceWidth), Math.abs(constrainToHeight / sourceHeight));
					   // Adding 0.5 before the int cast rounds positive values to the nearest
					   // pixel.
					   widthSize = (int) (sourceWidth*scale + 0.5) + totalPaddingWidth;
					   heightSize = (int) (sourceHeight*scale + 0.5) + totalPaddingHeight;
					   super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
				   } else {
					   super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				   }
			   } else if (adjustWidth) {
				   double sourceWidth = d.getIntrinsicWidth();
				   if (sourceWidth > 0) {
					   double sourceHeight = d.getIntrinsicHeight();
					   // Width stays with the incoming spec and height follows the ratio, e.g. 300
					   // px of content width for a 200x100 drawable gives 150 plus the vertical
					   // padding.
					   heightSize = (int) (constrainToWidth * sourceHeight / sourceWidth + 0.5) + totalPaddingHeight;
					   super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
				   } else {
					   super.onMeasure(widthMeasureSpec, heightMeasureSpec);					   
				   }
			   } else if (adjustHeight) {
				   double sourceHeight = d.getIntrinsicHeight();
				   if (sourceHeight > 0) {
					   double sourceWidth = d.getIntrinsicWidth();
					   // Mirror of the width case: the width is derived from the constrained
					   // height and the height spec is kept.
					   widthSize = (int) (constrainToHeight * sourceWidth / sourceHeight + 0.5) + totalPaddingWidth;
					   super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), heightMeasureSpec);
				   } else {
					   super.onMeasure(widthMeasureSpec, heightMeasureSpec);					   
				   }
			   } else {
				   super.onMeasure(widthMeasureSpec, heightMeasureSpec);					   
			   }
		   } else {
			   // Without a drawable there is no ratio, so the view measures normally.
			   super.onMeasure(widthMeasureSpec, heightMeasureSpec);					   
		   }
	   }

}
