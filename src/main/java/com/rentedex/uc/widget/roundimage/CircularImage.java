/*
 * Draws the drawable as a centre-cropped circle through a BitmapShader and adds an optional border
 * ring. The shader is rebuilt only when the drawable object or view size changes. onDraw never
 * calls super, so scaleType and the image matrix have no effect.
 */
package com.rentedex.uc.widget.roundimage;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.rentedex.uc.R;

/**
 * 圆形头像：图片居中裁剪成圆形，可带边框（属性 border_width、border_color）
 */
public class CircularImage extends ImageView {

	private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix shaderMatrix = new Matrix();
	private int borderWidth;
	private int borderColor;

	/** 生成着色器时用的图片和控件大小，变化后重新生成 */
	private Drawable shaderDrawable;
	private int shaderWidth;
	private int shaderHeight;

	public CircularImage(Context context) {
		// This constructor skips the attributes: border width 0 and a default border paint.
		super(context);
	}

	public CircularImage(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircularImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
		borderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		// Default border colour is opaque white.
		borderColor = a.getColor(R.styleable.CircleImageView_border_color, 0xFFFFFFFF);
		a.recycle();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(borderWidth);
		borderPaint.setColor(borderColor);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int width = getWidth();
		int height = getHeight();
		if (drawable == null || width == 0 || height == 0) {
			return;
		}
		// The cache compares the drawable by identity, so changed contents in the same drawable
		// keep the old shader.
		if (drawable != shaderDrawable || width != shaderWidth || height != shaderHeight) {
			Bitmap bitmap = toBitmap(drawable, width, height);
			// A BitmapDrawable can hold no bitmap; nothing is drawn then.
			if (bitmap == null) {
				return;
			}
			BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			// 居中裁剪：短边铺满控件
			float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
			shaderMatrix.setScale(scale, scale);
			shaderMatrix.postTranslate((width - bitmap.getWidth() * scale) / 2, (height - bitmap.getHeight() * scale) / 2);
			shader.setLocalMatrix(shaderMatrix);
			bitmapPaint.setShader(shader);
			shaderDrawable = drawable;
			shaderWidth = width;
			shaderHeight = height;
		}
		// Example: 100 px view, border 4: the image circle has radius 46, and the 4 px stroke
		// centred at 48 spans 46..50 to reach the edge.
		float radius = Math.min(width, height) / 2f;
		canvas.drawCircle(width / 2f, height / 2f, radius - borderWidth, bitmapPaint);
		if (borderWidth > 0) {
			canvas.drawCircle(width / 2f, height / 2f, radius - borderWidth / 2f, borderPaint);
		}
	}

	/** 位图直接使用；其他图片（颜色、形状等）按自身大小或控件大小画成位图 */
	private static Bitmap toBitmap(Drawable drawable, int width, int height) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables without an intrinsic size are rendered at the view's size; each cache miss
		// allocates a new bitmap.
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}
}
