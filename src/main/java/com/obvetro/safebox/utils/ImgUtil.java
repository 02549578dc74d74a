/*
 * Turns byte arrays, drawable resources, assets, file paths and Base64 text into Bitmaps, and
 * builds tinted bitmaps, shaped drawables and state lists for views. Most loaders decode twice. A
 * bounds-only pass fills outWidth and outHeight, an inSampleSize is derived from them against a
 * target or the DeviceUtil window size, and a second pass decodes the pixels. File loaders then
 * read the EXIF orientation through getPicRotate and finish with Matrix scaling and rotation.
 * Several methods recycle the bitmap they receive, so callers should keep only the returned one;
 * the one resource shared between calls is the cache file that convertToMutable writes.
 */
package com.obvetro.safebox.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import com.obvetro.safebox.client.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileChannel.MapMode;

/**
 * Every member is static and there are no fields. Besides their arguments, the methods read only
 * the files, resources and assets they are pointed at, MyApplication.get() and the DeviceUtil
 * window size.
 */
public class ImgUtil {

	/** 根据图片字节数据转化为Bitmap */
	public static Bitmap getBytesBmp(byte[] bytePath) {
		Bitmap originBitmap = null;
		// Only OutOfMemoryError is caught, and it yields null. A null array still throws
		// NullPointerException at bytePath.length, and bytes that are not an image make
		// decodeByteArray return null.
		try {
			//解码选项
			BitmapFactory.Options factory = new BitmapFactory.Options();
			//直接解码完整图片
			factory.inJustDecodeBounds = false;
			//输入和选项信息创建位图对象
			originBitmap = BitmapFactory.decodeByteArray(bytePath, 0, bytePath.length, factory);
		} catch (OutOfMemoryError e) {
		}
		return originBitmap;
	}
	
	/** 根据图片字节数据转化为Bitmap, 按给定宽高缩小 */
	public static Bitmap getBytesBmp(byte[] bytePath, int reduce_w, int reduce_h) {
		Bitmap originBitmap = null;
		try {
			//解码选项
			BitmapFactory.Options factory = new BitmapFactory.Options();
			//先只读取原始尺寸
			factory.inJustDecodeBounds = true;
			//输入和选项信息创建位图对象 bytePath 为bitmap数据
			originBitmap = BitmapFactory.decodeByteArray(bytePath, 0, bytePath.length, factory);
			
			// Float bounds keep the divisions below fractional so ceil can round up. A 4000x3000
			// image with a 1000x1000 bound gives x=4 and y=3; the larger value, 4, is used, and
			// the decode comes out near 1000x750, inside the bound on both sides unless the
			// decoder applies a lower sample.
			float xDimension = reduce_w*1.0f;
			float yDimension = reduce_h*1.0f;
			//计算缩小比例
			int x = (int) Math.ceil(factory.outWidth / xDimension);
			int y = (int) Math.ceil(factory.outHeight / yDimension);
			//采用两个维度缩小比例中最大的那个
			if (x>y) {
				factory.inSampleSize = x;
			} else {
				factory.inSampleSize = y;
			}
			// The first pass returned no pixels, only the two sizes, and clearing the flag lets
			// the same options object do the real decode. Bytes that are not an image leave the
			// sizes at -1, so x and y come out 0 and the second decode returns null.
			factory.inJustDecodeBounds = false;
			originBitmap = BitmapFactory.decodeByteArray(bytePath, 0, 
					bytePath.length, factory);
		} catch (OutOfMemoryError e) {
		}
		return originBitmap;
	}
	
	/** 根据图片资源转化为Bitmap */
	public static Bitmap getResBmp(int resourceId) {
		Bitmap originBitmap = null;
		// Full-size decode with no sampling. An OutOfMemoryError is swallowed and leaves the
		// result null.
		try {
			// 获得Context
			Context context = MyApplication.get();
			// 获得resourceId所对应的图片
			BitmapFactory.Options factory = new BitmapFactory.Options();
			factory.inJustDecodeBounds = false;
			originBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, factory);
		} catch (OutOfMemoryError e) {
		}
		return originBitmap;
	}
	/** 根据图片资源转化为Bitmap */
	public static Bitmap getResBmp(int resourceId, int reduce) {
		Bitmap originBitmap = null;
		// The bound is the DeviceUtil window size divided by reduce. With a 1080x1920 window and
		// reduce 2 it is 540x960, so a 2000x1500 resource gives x=ceil(3.70)=4 and y=ceil(1.56)=2
		// and is sampled by 4.
		try {
			// 获得Context
			Context context = MyApplication.get();
			// 获得屏幕宽度
			int xDimension = DeviceUtil.getWindowWidth();
			// 获得屏幕高度
			int yDimension = DeviceUtil.getWindowHeight();
			// 获得resourceId所对应的图片
			BitmapFactory.Options factory = new BitmapFactory.Options();
			factory.inJustDecodeBounds = true;
			originBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, factory);
			// 进行bitmap缩放处理
			xDimension =  (int) (xDimension*1.0f/reduce);
			yDimension = (int) (yDimension*1.0f/reduce);
			
			//根据xy获取应该缩放的比例
			int x = (int) Math.ceil((float) factory.outWidth / xDimension);
			int y = (int) Math.ceil((float) factory.outHeight / yDimension);
			//选择最大的那个xy
			if (x>y) {
				factory.inSampleSize = x;
			} else {
				factory.inSampleSize = y;
			}
			factory.inJustDecodeBounds = false;
			originBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, factory);
		} catch (OutOfMemoryError e) {
		}
		return originBitmap;
	}
	
	/** 根据图片资源转化为Bitmap
	 * 是否占满边界，否则按比例适配边界的边
	 * */
	public static Bitmap getResBmp(int resourceId, float scaleW, float scaleH, boolean isTouchEach) {
		// Non-positive bounds return null before anything is decoded, because every later ratio
		// divides by these values.
		if (scaleW<=0||scaleH<=0) {
			return null;
		}

		// 获得Context
		Context context = MyApplication.get();
		//获得bitmap解码选项
		BitmapFactory.Options factory = new BitmapFactory.Options();
		int sampleSize = 1;
		//只读取尺寸
		factory.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), resourceId, factory);
		
		// middleScaleW and middleScaleH are the working bound. They start as the requested box,
		// and when isTouchEach is false they shrink to the image's own size on any side that
		// already fits, so that side is not scaled up.
		float middleScaleW = scaleW;
		float middleScaleH = scaleH;
		//屏幕按原比例
		float xScale = 1f;
		float yScale = 1f;
		//原图宽度
		int originOutWidth = factory.outWidth;
		int originOutHeight = factory.outHeight;
		
		
		//x方向过长,将原图相应缩短
		if (originOutWidth > middleScaleW) {
			// A side larger than the bound gets its shrink ratio, e.g. 3000 against 1000 gives
			// 3.0. A side that fits keeps ratio 1, so xScale and yScale are never below 1 and the
			// floor taken next is at least 1.
			xScale = originOutWidth*1.0f/middleScaleW;
		} else if (!isTouchEach) {
			//不需要贴边时,以原图宽度作为边界
			middleScaleW = originOutWidth;
		}
		//y方向过长,将原图相应缩短
		if (originOutHeight > middleScaleH) {
			yScale = originOutHeight*1.0f/middleScaleH;
		} else if (!isTouchEach) {
			//不需要贴边时,以原图高度作为边界
			middleScaleH = originOutHeight;
		}
		//按匹配比例缩放系数,floor下取整作为采样率
		int floorScale = (int) Math.floor(Math.max(xScale, yScale));
		if (floorScale!=0) {
			sampleSize = floorScale;
		}
		//按采样率解码图片
		factory.inJustDecodeBounds = false;
		// The floor of the larger ratio is the requested sample. A 3000x2000 resource in a
		// 1000x1000 box gives ratios 3 and 2, so sampleSize is 3. Flooring keeps the decode at or
		// above the box and leaves the rest of the shrink to the Matrix below.
		factory.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, factory);
		if (bitmap == null) {
			return null;
		}
		
		// Ratios are recomputed from the decoded size because the decoder's real sample can differ
		// from the requested one; a side that now fits has ratio 1.
		float lastWidth = bitmap.getWidth();
		float lastHeight = bitmap.getHeight();
		xScale = 1f;
		yScale = 1f;
		if (lastWidth>middleScaleW) {
			xScale = bitmap.getWidth()*1.0f/middleScaleW;
		}
		if (lastHeight>middleScaleH) {
			yScale = bitmap.getHeight()*1.0f/middleScaleH;
		}
		// In the 3000x2000 case, a decode that comes back as 1500x1000 gives xScale 1.5 and yScale
		// 1, so scale is 1.5 and the Matrix shrinks it to 1000x667. A decode that already comes
		// back at 1000x667 leaves both ratios at 1.
		float scale = Math.max(xScale, yScale);
		
		Bitmap resizeBmp = null;
		if (bitmap!=null) {
			// When isTouchEach is false and nothing exceeds the box, the decoded bitmap is
			// returned as it is. Otherwise a new bitmap is made through the Matrix, and the
			// decoded one is not recycled here.
			if (isTouchEach||scale>1.0) {
				Matrix matrix = new Matrix();
				//采样率与实际缩放倍数不一致时再进行缩放
				if (sampleSize-scale!=0) {
					// postScale runs when the requested sample differs from the remaining ratio,
					// e.g. 3 against 1.5. Without it the Matrix is identity, and createBitmap may
					// hand back the decoded bitmap itself.
					matrix.postScale(1.0f/scale, 1.0f/scale);
				}
				// 得到新的图片
				resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			} else {
				resizeBmp = bitmap;
			}
		}
		return resizeBmp;
	}
	
	/** 从sd卡中读取图片 */
	public static Bitmap getLocalBmp(String path) {
		Bitmap bitmap = null;
		// Only Exception is caught, so an OutOfMemoryError from this full-size decode propagates.
		// A missing file makes decodeFile return null, and getPicRotate then reports the failure
		// and returns 0.
		try {
			//解码选项
			BitmapFactory.Options factory = new BitmapFactory.Options();
			//根据选项获得bitmap
			bitmap = BitmapFactory.decodeFile(path, factory);
			//获取图片旋转角度
			int rotate = getPicRotate(path);
			if(rotate!=0&&bitmap!=null){
				//根据角度旋转图片
				Bitmap rotateBitmapByDegree = rotateBitmapByDegree(bitmap, rotate);
				// rotateBitmapByDegree returns its own input when no rotated copy could be made,
				// so the swap only happens when a real copy exists.
				if(rotateBitmapByDegree!=bitmap){
					recycleBitmap(bitmap);
					bitmap = rotateBitmapByDegree;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/** 从sd卡中读取图片 */
	public static Bitmap getLocalBmp(String path, float reduce) {
		if(TextUtils.isEmpty(path)){
			return null;
		}
		//解码选项
		BitmapFactory.Options factory = new BitmapFactory.Options();
		//只读取尺寸
		factory.inJustDecodeBounds = true;
		//获得原图尺寸
		BitmapFactory.decodeFile(path, factory);

		// 获得屏幕宽度
		int windowWidth = DeviceUtil.getWindowWidth();
		// 获得屏幕高度
		int windowHeight = DeviceUtil.getWindowHeight();
		//根据reduce缩小目标尺寸
		float xDimension = windowWidth*1.0f/reduce;
		// The bound is the window size divided by reduce, compared with the stored, unrotated
		// dimensions. A 1080x1920 window with reduce 1.5 gives 720x1280, so a 4032x3024 photo gets
		// x=ceil(5.6)=6 and y=ceil(2.36)=3, and is sampled by 6.
		float yDimension = windowHeight*1.0f/reduce;
		//计算缩小比例
		int x = (int) Math.ceil(factory.outWidth / xDimension);
		int y = (int) Math.ceil(factory.outHeight / yDimension);
		//选较大缩小比例
		if (x>y) {
			factory.inSampleSize =  x;
		} else {
			factory.inSampleSize = y;
		}
		factory.inJustDecodeBounds = false;

		Bitmap bitmap = BitmapFactory.decodeFile(path, factory);
		//获取图片旋转角度
		int rotate = getPicRotate(path);
		if(rotate!=0&&bitmap!=null){
			//根据角度旋转图片
			Bitmap rotateBitmapByDegree = rotateBitmapByDegree(bitmap, rotate);
			// rotateBitmapByDegree recycles the unrotated bitmap itself when it makes a copy, and
			// returns the same bitmap when it cannot.
			bitmap = rotateBitmapByDegree;
		}
		return bitmap;
	}

	/**
	 * 处理并读取本地图片, 返回的bmp像素总数不超过maxWidth*maxHeight
	 * @param path
	 * @param maxWidth
	 * @param maxHeight
	 * @return
	 */
	public static Bitmap getLocalBMP(String path, int maxWidth, int maxHeight) {
		if(TextUtils.isEmpty(path)){
			return null;
		}
		BitmapFactory.Options opt = new Options();
		opt.inJustDecodeBounds = true;
		//获得原图尺寸
		BitmapFactory.decodeFile(path, opt);
		int picWidth = opt.outWidth;
		int picHeight = opt.outHeight;
		// A missing or undecodable file leaves a size at -1 or 0, and the method returns null
		// before any pixels are decoded.
		if(picWidth<= 0 || picHeight<= 0){
			return null;
		}
		//分辨率
		float sizeFactor = (float)Math.sqrt(picWidth*picHeight*1f/(maxWidth*maxHeight));
		// sizeFactor is the linear shrink that brings the pixel count down to maxWidth*maxHeight.
		// It is floored into the sample and clamped to 1, so images already within the budget
		// decode at full size. For 4000x3000 and 1000x1000, sqrt(12)=3.46 gives sample 3.
		int sampleSize = (int) Math.floor(sizeFactor);
		if(sampleSize< 1)
			sampleSize = 1;
		opt.inSampleSize = sampleSize;
		opt.inJustDecodeBounds = false;
		//按采样率解码图片
		Bitmap bmp = BitmapFactory.decodeFile(path, opt);
		int picRotate = getPicRotate(path);
		// A pass through rotateAndCompress is needed only for an EXIF rotation or a fractional
		// leftover. sizeFactor is reused as that leftover, 3/3.46=0.87 in the example, which takes
		// 1333x1000 down to about 1155x866, near one million pixels.
		if(bmp!=null && (picRotate!=0 || sizeFactor>sampleSize)){
			sizeFactor = sampleSize/sizeFactor;
			Bitmap cvtBitmap = rotateAndCompress(bmp, sizeFactor, picRotate);
			// rotateAndCompress does not recycle its input, so the decoded bitmap is recycled here
			// when a different one came back.
			if(cvtBitmap!=bmp){
				recycleBitmap(bmp);
				bmp = cvtBitmap;
			}
		}
		return bmp;

	}

	/**
	 * 在给定的窗口范围内处理并读取本地图片,处理后的图片像素不超过窗口
	 * @param path
	 * @param maxWidth
	 * @param maxHeight
	 * @return
	 */
	public static Bitmap getLocalBMPInWindows(String path, int maxWidth, int maxHeight) {
		if(TextUtils.isEmpty(path)) return null ;
		// 获得屏幕高,宽
		int xDimension = DeviceUtil.getWindowWidth();
		int yDimension = DeviceUtil.getWindowHeight();
		// Width and height come from getPicWidHei, already swapped for 90 and 270 degree EXIF
		// tags, and are parsed back out of its plus-joined text. An empty result parses to 0 and
		// leads to null below.
		String widhei = getPicWidHei(path);
		int wid = getPicWid(widhei);
		int hei = getPicHei(widhei);
		if(wid<= 0 || hei<= 0)return null ;

		int reqWidth = wid;
		int reqHeight = hei;

		//只有在需要压缩才进来， 否则原大小读进来
		int inSampleSize = 1;
		// Images within both bounds decode with sample 1. Otherwise the sample starts at the
		// smaller of the rounded ratios, and the loop raises it until the sampled pixel count fits
		// the smaller of the window area and maxWidth*maxHeight.
		if (reqWidth > maxWidth || reqHeight > maxHeight)
		{

			// 计算比例，宽比上给定宽，高比上给定高
			final int heightFactor= Math.round((float) reqHeight / maxHeight);
			final int widthFactor = Math.round((float) reqWidth / maxWidth);
			// 选较小的比例
			inSampleSize = Math.min(heightFactor, widthFactor);
			if(inSampleSize<1)
				inSampleSize = 1;

			//进行缩放
			final float factor = wid*hei;
			//最大像素限制
			final float max = Math.min(xDimension * yDimension,maxWidth*maxHeight);
			// Take a 4000x3000 image, a 1000x1000 max and a 1080x1920 window. The ratios round to
			// 3 and 4, so the start is 3, and the limit is min(2073600, 1000000). 12M/9 is 1.33M,
			// still too many, so the loop stops at 4 with 750000 pixels.
			while (factor/(inSampleSize*inSampleSize) >max ) {
				inSampleSize += 1;
			}
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path,options);
		//获取图片旋转角度
		int rotate = getPicRotate(path);
		if (rotate != 0&&bitmap!=null) {
			// BitmapFactory does not apply the EXIF orientation, so the rotation is done here.
			// rotateBitmapByDegree recycles the unrotated bitmap when it succeeds.
			bitmap = rotateBitmapByDegree(bitmap, rotate);
		}
		return bitmap;
	}
	/** 按给定宽高读入本地图片并按其旋转角度旋转 */
	public static Bitmap getLocalBmpAndRotate(String path, int maxWidth, int maxHeight) {
		if(TextUtils.isEmpty(path)){
			return null;
		}
		//解码选项
		BitmapFactory.Options factory = new BitmapFactory.Options();
		//只读取尺寸
		factory.inJustDecodeBounds = true;
		//获得原图尺寸
		BitmapFactory.decodeFile(path, factory);

		float reqWidth = maxWidth*1.0f;
		float reqHeight = maxHeight*1.0f;

		//计算缩小比例
		int x ,y;
		// The EXIF angle is read once and reused for both the bound swap and the final rotation.
		int degree = getPicRotate(path);
		// For 90 and 270 the stored width becomes the displayed height, so the bounds are checked
		// crosswise. A 4032x3024 photo tagged 90 with 1080x1920 bounds gives x=ceil(3024/1080)=3
		// and y=ceil(4032/1920)=3, so the sample is 3.
		if(degree ==90|| degree ==270){//旋转了
			x = (int) Math.ceil(factory.outHeight / reqWidth);
			y = (int)Math.ceil(factory.outWidth / reqHeight);
		}else{
			x = (int)Math.ceil(factory.outWidth / reqWidth);
			y = (int) Math.ceil(factory.outHeight / reqHeight);
		}
		//选较大缩小比例
		if (x>y) {
			factory.inSampleSize =  x;
		} else {
			factory.inSampleSize = y;
		}
		factory.inJustDecodeBounds = false;

		Bitmap bitmap = BitmapFactory.decodeFile(path, factory);
		//获取图片旋转角度
		int rotate = degree;
		if(rotate!=0&&bitmap!=null){
			//根据角度旋转图片
			Bitmap rotateBitmapByDegree = rotateBitmapByDegree(bitmap, rotate);
			bitmap = rotateBitmapByDegree;
		}
		return bitmap;
	}

	/**
	 * 读取本地图片,缩放到目标宽度并旋转
	 * @param path
	 * @param maxWidth 目标宽度
	 * @param maxHeight 目标高度
	 * @param rotate 在图片自身旋转角度上额外旋转的角度
	 * @return
	 */
	public static Bitmap getLocalBMP(String path, int maxWidth, int maxHeight, float rotate) {
		if(TextUtils.isEmpty(path)) return null ;
		String widhei = getPicWidHei(path);
		int wid = getPicWid(widhei);
		int hei = getPicHei(widhei);
		if(wid<= 0 || hei<= 0)return null ;

		int inSampleSize = 1;
		// Floors and the smaller factor keep the sampled image at least as large as the bounds on
		// both sides, leaving the exact fit to the Matrix. 4000x3000 into 1000x1000 gives factors
		// 3 and 4, so the sample is 3 and the decode is 1333x1000.
		if (wid > maxWidth || hei > maxHeight)
		{
			// 计算比例，宽比上屏幕宽，高比上屏幕高
			final int heightFactor= (int)(Math.floor((float) hei / maxHeight));
			final int widthFactor = (int)(Math.floor((float) wid / maxWidth));
			// 选最小比例的，保证目标宽高均比给定宽高大
			inSampleSize = Math.min(heightFactor, widthFactor);
			if(inSampleSize<1)
				inSampleSize = 1;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path,options);
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path,options);
		if(bitmap!=null){
			// reScale maps the sampled width to maxWidth: 1000/(4000/3)=0.75 in the example,
			// giving 1000x750. wid is the displayed width, which after a 90 or 270 turn is the
			// stored height. Because the Matrix scales before it rotates, the turned result is
			// still maxWidth wide. The extra angle is added to the EXIF one, and the decoded
			// bitmap is not recycled.
			float reScale = maxWidth * 1f / ((wid*1f) / inSampleSize);
			bitmap = rotateAndCompress(bitmap,reScale,rotate+getPicRotate(path));
		}
		return bitmap;
	}

	/**
	 * 处理并读取本地图片, 返回的bmp不会超过maxWidth和maxHeight的范围
	 * @param path
	 * @param maxWidth
	 * @param maxHeight
	 * @return
	 */
	public static Bitmap getLocalBMPWithinWH(String path, int maxWidth, int maxHeight) {
		int rotate = getPicRotate(path);
		BitmapFactory.Options opt = new Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		int pixelW, pixelH;
		// pixelW and pixelH are the displayed size, swapped for 90 and 270 degree tags, so the fit
		// is judged on the image as it will be shown.
		if (rotate == 90 || rotate == 270){
			pixelW = opt.outHeight;
			pixelH = opt.outWidth;
		}
		else{
			pixelW = opt.outWidth;
			pixelH = opt.outHeight;
		}
		//两幅图的宽高比
		float wdhtRatio1 = maxWidth*1f/maxHeight;
		float wdhtRatio2 = pixelW*1f/pixelH;
		float scale = 1.0f;
		// An image relatively wider than the box is fitted by width, otherwise by height, so the
		// whole image fits. A 1080x1920 box (0.5625) and a 3000x4000 photo (0.75) give scale 2.78
		// and sample 2, then a Matrix factor of 2/2.78=0.72 for 1080x1440.
		if (wdhtRatio1 < wdhtRatio2)//按宽度放缩
			scale = pixelW *1f / maxWidth;
		else//按高度放缩
			scale = pixelH *1f/maxHeight;
		// An exact fit goes through getLocalBmp, which decodes at full size and applies the EXIF
		// rotation.
		if(scale==1.0f)
			return getLocalBmp(path);
		// A smaller image gives a scale below 1 and a floor of 0, which is clamped to 1; the
		// Matrix factor then exceeds 1 and enlarges it. A 500x500 image in a 1000x1000 box gives
		// scale 0.5 and factor 2.
		int sampleSize = (int) Math.floor(scale);
		if(sampleSize == 0)
			sampleSize = 1;
		opt.inJustDecodeBounds = false;
		opt.inSampleSize = sampleSize;
		Bitmap bmp = BitmapFactory.decodeFile(path, opt);
		if(bmp!=null){
			if(scale-sampleSize!=0||rotate!=0){
				Matrix matrix = new Matrix();
				// The Matrix scales before it rotates. Both steps work on the stored orientation,
				// and the rotation turns the result into the displayed one.
				if(scale-sampleSize!=0)
					matrix.postScale(sampleSize/scale, sampleSize/scale);
				if(rotate!=0)
					matrix.postRotate(rotate);
				Bitmap result = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
				// The decoded bitmap is recycled once the transformed copy exists.
				bmp.recycle();
				bmp = result;
			}
		}
		return bmp;
	}

	/**
	 * 填充满给定宽高，不会超过
	 * float 表示给定的宽高
	 * @param path
	 * @param maxWidth
	 * @param maxHeight
	 * @return
	 */
	public static Bitmap getLocalBMPReachEdge(String path, float maxWidth, float maxHeight) {
		// Same fit as getLocalBMPWithinWH but with float bounds and without its shortcut for scale
		// 1. An image that already matches and has no rotation is returned from the sample-1
		// decode unchanged.
		int rotate = getPicRotate(path);
		BitmapFactory.Options opt = new Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		int pixelW, pixelH;
		if (rotate == 90 || rotate == 270){
			pixelW = opt.outHeight;
			pixelH = opt.outWidth;
		}
		else{
			pixelW = opt.outWidth;
			pixelH = opt.outHeight;
		}
		//两幅图的宽高比
		float wdhtRatio1 = maxWidth*1f/maxHeight;
		float wdhtRatio2 = pixelW*1f/pixelH;
		float scale = 1.0f;
		if (wdhtRatio1 < wdhtRatio2)//按宽度放缩
			scale = pixelW *1f / maxWidth;
		else//按高度放缩
			scale = pixelH *1f/maxHeight;

		int sampleSize = (int) Math.floor(scale);
		if(sampleSize == 0)
			sampleSize = 1;
		opt.inJustDecodeBounds = false;
		opt.inSampleSize = sampleSize;
		Bitmap bmp = BitmapFactory.decodeFile(path, opt);
		if(bmp!=null){
			if(scale-sampleSize!=0||rotate!=0){
				Matrix matrix = new Matrix();
				if(scale-sampleSize!=0)
					matrix.postScale(sampleSize/scale, sampleSize/scale);
				if(rotate!=0)
					matrix.postRotate(rotate);
				Bitmap result = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
				bmp.recycle();
				bmp = result;
			}
		}
		return bmp;
	}

	/**
	 * Decodes a file shrunk by scale, capped at twelve million pixels. The sample is scale rounded
	 * to the nearest integer, a Matrix covers the remainder only when rounding went down, and the
	 * EXIF rotation is applied last.
	 */
	public static Bitmap getScaleBmp(String file, float scale) {
		BitmapFactory.Options factory = new BitmapFactory.Options();
		factory.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, factory);
		float xDimension =  factory.outWidth;
		float yDimension = factory.outHeight;
		//若生成的bitmap像素大于1200W,则在原有基础上再缩放
		if(xDimension*yDimension/scale/scale >12*1000*1000){
			// The cap raises scale so the output holds about twelve million pixels. 8000x6000 is
			// 48 million, so scale 1 becomes sqrt(4)=2.
			scale = (float) Math.sqrt(xDimension*yDimension/(12*1000*1000f));
		}
		// A scale of exactly 1 goes through getLocalBmp, a full-size decode with rotation.
		if(scale==1.0f)
			return getLocalBmp(file);
		int sampleSize = Math.round(scale);
		factory.inJustDecodeBounds = false;
		factory.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(file, factory);
		if(bitmap!=null){
			// Only rounding down leaves a remainder to scale away. Scale 2.4 samples by 2 and
			// shrinks by 2/2.4=0.83, while scale 2.6 samples by 3 and keeps that slightly smaller
			// decode as it is.
			if(sampleSize<scale){
				Matrix matrix = new Matrix();
				matrix.postScale(sampleSize/scale, sampleSize/scale);
				Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				recycleBitmap(bitmap);
				bitmap = scaled;
			}
			// Rotation comes after scaling, so it turns the already reduced bitmap.
			int rotate = getPicRotate(file);
			if(rotate!=0&&bitmap!=null){
				Bitmap rotateBitmapByDegree = rotateBitmapByDegree(bitmap, rotate);
				// rotateBitmapByDegree returns its input when rotation fails: keep that one.
				if(rotateBitmapByDegree!=bitmap){
					recycleBitmap(bitmap);
				}
				return rotateBitmapByDegree;
			}
		}
		return bitmap;
	}

	/** 从 assets 中加载资源 */
	public static Bitmap getAssBMP(String assName) {
		InputStream is = null;
		try {
			is = MyApplication.get().getResources().getAssets().open(assName);
			// decodeStream returns null for data that is not an image. The stream is closed in
			// finally on every path.
			Bitmap bm = BitmapFactory.decodeStream(is);
			return bm;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}
	/** 从assets中读取图片的资源
	 * @param maxWidth  需要的图片的像素分辨率width
	 * @param maxHeight 需要图片的像素分辨率height
	 */
	public static Bitmap getAssBMP(String assName, int maxWidth, int maxHeight) {
		InputStream is = null;
		try {
			is = MyApplication.get().getResources().getAssets().open(assName);
			//先只读取图片尺寸
			BitmapFactory.Options opt = new Options();
			opt.inJustDecodeBounds = true;
			// The bounds-only pass reads through the stream, which is why reset() is called before
			// the second decode.
			Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);

			int picWidth = opt.outWidth;
			int picHeight = opt.outHeight;
			if(picWidth<= 0 || picHeight<= 0){
				return null;
			}

			int windowWith = DeviceUtil.getWindowWidth();
			int windowHeight = DeviceUtil.getWindowHeight();
			// The requested bounds are first clamped to the window, so the window limits both the
			// ratios and the pixel budget below.
			maxWidth = Math.min(maxWidth,windowWith);
			maxHeight = Math.min(maxHeight,windowHeight);
			int sampleSize = 1;
			if (picWidth > maxWidth || picHeight > maxHeight)
			{
				// 计算比例，宽比上屏幕宽，高比上屏幕高
				final int heightFactor= Math.round((float) picHeight / maxHeight);
				final int widthFactor = Math.round((float) picWidth / maxWidth);
				// 选较小的比例
				sampleSize = Math.min(heightFactor, widthFactor);
				if(sampleSize<1)
					sampleSize = 1;

				//进行宽高缩放
				final float imgPixels = picWidth*picHeight;
				//最大像素限制
				final float maxpixels = Math.min(windowWith * windowHeight,maxWidth*maxHeight);
				// Same sizing as getLocalBMPInWindows. A 2000x1000 asset with 800x800 bounds and a
				// 1080x1920 window gives rounded ratios 1 and 3, a start of 1 and a budget of
				// 640000. 2,000,000 pixels is too many, while 500,000 at sample 2 fits.
				while (imgPixels/(sampleSize*sampleSize) >maxpixels ) {
					sampleSize += 1;
				}
			}
			opt.inSampleSize = sampleSize;
			opt.inJustDecodeBounds = false;
			is.reset();
			bitmap = BitmapFactory.decodeStream(is, null, opt);
			// Unlike the file loaders, no EXIF rotation is applied to assets.
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** 获取颜色状态变换 */
	public static ColorStateList getCSL(int defalutColor, int specialColor, int specialState) {
		// 显示指定的颜色
		int texture[] = new int[] { specialColor, defalutColor };
		// 显示条件
		int state[][] = new int[][] { new int[] { specialState }, new int[0] };
		// 将两者关联
		ColorStateList colorList = new ColorStateList(state, texture);

		// The color and state arrays are parallel: index 0 pairs specialColor with specialState,
		// and index 1 pairs defaultColor with the empty state set, which matches any state. The
		// first matching entry wins, so the default must stay last.
		return colorList;
	}

	/** 获得带有外阴影的选择器 */
	public static StateListDrawable getShadowImageSLD(int defaultColor, int specialColor, int defaultResId,
			int specialResId, int specialState, int shadowColor) {
		// Returns null only when both ids are non-positive. If just one is, that id still reaches
		// getDrawable or changeColor.
		if (defaultResId <= 0 && specialResId <= 0) {
			return null;
		}

		Context context = MyApplication.get();
		StateListDrawable sld = new StateListDrawable();
		Drawable draw_normal;
		// A color of 0 uses the resource as it is. Any other value recolors it through its alpha
		// mask; the normal image also gets the shade from changeColor(int, int, int), and the
		// pressed one does not.
		if (defaultColor==0) {
			draw_normal = MyApplication.get().getDrawable(defaultResId);
		} else {
			Bitmap bm_normal = changeColor(defaultResId,defaultColor,shadowColor);
			draw_normal = new BitmapDrawable(context.getResources(), bm_normal);
		}

		Drawable draw_pressed;
		if (specialColor==0) {
			draw_pressed = MyApplication.get().getDrawable(specialResId);
		} else {
			Bitmap bm_pressed = changeColor(specialResId,specialColor);
			draw_pressed = new BitmapDrawable(context.getResources(), bm_pressed);
		}

		// The special-state entry must be added before the empty state set. A StateListDrawable
		// takes the first entry whose states match, and the empty set matches every state.
		sld.addState(new int[] { specialState }, draw_pressed);
		sld.addState(new int[] {}, draw_normal);
		return sld;
	}
	/**
	 * 实心的圆角背景色
	 * float[] 是对应上下左右的圆角半径:依次为：左上x,y，右上x,y，右下x,y，左下x,y
	 * */
	public static StateListDrawable getSolidRoundRecSLD(int defaultColor, int specialColor,float[] radii,int specialState) {

		StateListDrawable sld = new StateListDrawable();
		GradientDrawable gd_normal = new GradientDrawable();
		gd_normal.setShape(GradientDrawable.RECTANGLE);
		gd_normal.setColor(defaultColor);
		// One value sets a single radius for all corners, and eight values set per-corner x and y
		// radii. Null or any other length leaves square corners. Each state gets its own
		// GradientDrawable.
		if(radii!=null){
			if(radii.length==1){
				gd_normal.setCornerRadius(radii[0]);
			}else if(radii.length==8){
				gd_normal.setCornerRadii(radii);
			}
		}

		GradientDrawable gd_pressed = new GradientDrawable();
		gd_pressed.setShape(GradientDrawable.RECTANGLE);
		gd_pressed.setColor(specialColor);
		if(radii!=null){
			if(radii.length==1){
				gd_pressed.setCornerRadius(radii[0]);
			}else if(radii.length==8){
				gd_pressed.setCornerRadii(radii);
			}
		}

		sld.addState(new int[] { specialState }, gd_pressed);
		sld.addState(new int[] {}, gd_normal);
		return sld;
	}
	/**
	 * 四周边线框的圆角背景色
	 * float[] 是对应上下左右的圆角半径:依次为：左上x,y，右上x,y，右下x,y，左下x,y
	 * */
	public static StateListDrawable getEdgedRoundRecSLD(int defaultStrokeColor,
														int specialStrokeColor,
														int strokeWidth,
														int defaultSolidColor,
														int specialSolidColor,
														float[] radii,
														int specialState) {

		StateListDrawable sld = new StateListDrawable();
		GradientDrawable gd_normal = new GradientDrawable();
		gd_normal.setShape(GradientDrawable.RECTANGLE);
		gd_normal.setColor(defaultSolidColor);
		// Both states share strokeWidth and radii; only the stroke and fill colors differ.
		gd_normal.setStroke(strokeWidth, defaultStrokeColor);
		if(radii!=null){
			if(radii.length==1){
				gd_normal.setCornerRadius(radii[0]);
			}else if(radii.length==8){
				gd_normal.setCornerRadii(radii);
			}
		}

		GradientDrawable gd_pressed = new GradientDrawable();
		gd_pressed.setShape(GradientDrawable.RECTANGLE);
		gd_pressed.setColor(specialSolidColor);
		gd_pressed.setStroke(strokeWidth, specialStrokeColor);
		if(radii!=null){
			if(radii.length==1){
				gd_pressed.setCornerRadius(radii[0]);
			}else if(radii.length==8){
				gd_pressed.setCornerRadii(radii);
			}
		}

		sld.addState(new int[] { specialState }, gd_pressed);
		sld.addState(new int[] {}, gd_normal);
		return sld;
	}

	/** 获得带有颜色变换的选择器 */
	public static StateListDrawable getImageSLD(int defaultColor, int specialColor, int defaultResId, int specialResId,
			int specialState) {
		if (defaultResId <= 0 && specialResId <= 0) {
			return null;
		}

		Context context = MyApplication.get();
		StateListDrawable sld = new StateListDrawable();
		Drawable draw_normal;
		// Same pairing as getShadowImageSLD without the shade: color 0 keeps the resource, and any
		// other value paints the resource's alpha mask in that color.
		if (defaultColor==0) {
			draw_normal = MyApplication.get().getDrawable(defaultResId);
		} else {
			Bitmap bm_normal = changeColor(defaultResId,defaultColor);
			draw_normal = new BitmapDrawable(context.getResources(), bm_normal);
		}

		Drawable draw_pressed;
		if (specialColor==0) {
			draw_pressed = MyApplication.get().getDrawable(specialResId);
		} else {
			Bitmap bm_pressed = changeColor(specialResId,specialColor);
			draw_pressed = new BitmapDrawable(context.getResources(), bm_pressed);
		}

		sld.addState(new int[] { specialState }, draw_pressed);
		sld.addState(new int[] {}, draw_normal);
		return sld;
	}

	/** 获得带有透明度变换的选择器 */
	public static StateListDrawable getImageSLD(int specialAlpha, int defaultResId,
			int specialState) {
		if (defaultResId <= 0) {
			return null;
		}

		// Only the pressed image is faded. changeAlpha decodes the resource again, sampled to the
		// window, and redraws it with Paint alpha specialAlpha, from 0 transparent to 255 opaque.
		Context context = MyApplication.get();
		StateListDrawable sld = new StateListDrawable();
		//默认图
		Drawable draw_normal = MyApplication.get().getDrawable(defaultResId);

		//按压图片需要转变透明度
		//获得透明度
		Bitmap changeAlpha = changeAlpha(defaultResId, specialAlpha);
		//如果资源没找到则按压图为空
		Drawable draw_pressed = null;
		// If changeAlpha returns null, the special state is still added, with a null drawable.
		if (changeAlpha!=null) {
			draw_pressed = new BitmapDrawable(context.getResources(), changeAlpha);
		}

		sld.addState(new int[] { specialState }, draw_pressed);
		sld.addState(new int[] {}, draw_normal);
		return sld;
	}

	/** 获取实心圆样式选择器, int 的argb值 */
	public static StateListDrawable getSolidCircleSLD(int defaultColor, int specialColor, int specialState) {
		StateListDrawable sld = new StateListDrawable();
		GradientDrawable gd_normal = new GradientDrawable();
		gd_normal.setShape(GradientDrawable.OVAL);
		gd_normal.setColor(defaultColor);

		GradientDrawable gd_pressed = new GradientDrawable();
		gd_pressed.setShape(GradientDrawable.OVAL);
		gd_pressed.setColor(specialColor);

		sld.addState(new int[] { specialState }, gd_pressed);
		sld.addState(new int[] {}, gd_normal);
		return sld;
	}

	/** 获得空心圆的选择器, stroke 的 argb值, width 表示线的宽度，px 值 */
	public static StateListDrawable getHollowCircleSLD(int defaultColor, int specialColor, int width, int specialState) {
		StateListDrawable sld = new StateListDrawable();
		GradientDrawable gd_normal = new GradientDrawable();
		gd_normal.setShape(GradientDrawable.OVAL);
		// 0xffffff has a zero alpha byte, so the fill is fully transparent and only the stroke is
		// drawn. The other hollow shapes below use the same fill.
		gd_normal.setColor(0xffffff);
		gd_normal.setStroke(width, defaultColor);

		GradientDrawable gd_pressed = new GradientDrawable();
		gd_pressed.setShape(GradientDrawable.OVAL);
		gd_pressed.setColor(0xffffff);
		gd_pressed.setStroke(width, specialColor);

		sld.addState(new int[] { specialState }, gd_pressed);
		sld.addState(new int[] {}, gd_normal);
		return sld;
	}
	/** 获得空心圆的选择器, stroke 的 argb值, solidColor 的 argb值, width 表示线的宽度，px 值 */
	public static StateListDrawable getHollowCircleSLD(int defaultColor, int specialColor, int solidColor, int width, int specialState) {
		StateListDrawable sld = new StateListDrawable();
		GradientDrawable gd_normal = new GradientDrawable();
		gd_normal.setShape(GradientDrawable.OVAL);
		// Here the inside is filled with solidColor instead of the transparent fill of the
		// four-argument overload.
		gd_normal.setColor(solidColor);
		gd_normal.setStroke(width, defaultColor);

		GradientDrawable gd_pressed = new GradientDrawable();
		gd_pressed.setShape(GradientDrawable.OVAL);
		gd_pressed.setColor(solidColor);
		gd_pressed.setStroke(width, specialColor);

		sld.addState(new int[] { specialState }, gd_pressed);
		sld.addState(new int[] {}, gd_normal);
		return sld;
	}
	/** 获得空心圆角的选择器 */
	public static StateListDrawable getHollowRoundRecSLD(int defaultColor, int specialColor, int roundRed, int width, int specialState) {
		// roundRed is one radius for all four corners, in pixels. The fill is transparent, as in
		// getHollowCircleSLD.
		GradientDrawable gd_normal = new GradientDrawable();
		// 设置边框的颜色
		gd_normal.setStroke(width, defaultColor);
		// 设置填充的颜色
		gd_normal.setColor(0xffffff);
		// 设置四个圆角的半径
		gd_normal.setCornerRadius(roundRed);

		GradientDrawable gd_pressed = new GradientDrawable();
		// 设置边框的颜色
		gd_pressed.setStroke(width, specialColor);
		// 设置填充的颜色
		gd_pressed.setColor(0xffffff);
		// 设置四个圆角的半径
		gd_pressed.setCornerRadius(roundRed);

		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[] { specialState }, gd_pressed);
		sld.addState(new int[] {}, gd_normal);
		return sld;
	}

	/**
	 * 带边框的实心圆形 stroke 的 argb值, solidColor 的 argb值, width 表示线的宽度，px 值
	 */
	public static GradientDrawable getEdgedCircle(int solidColor, int strokeColor, int width) {
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(solidColor);
		// 设置形状
		gd.setShape(GradientDrawable.OVAL);
		// 设置边框的颜色
		gd.setStroke(width, strokeColor);
		return gd;
	}
	/** 获得选择器, normal special 表示的argb */
	public static StateListDrawable getRecSLD(int defaultColor, int specialColor, int specialState) {
		StateListDrawable sld = new StateListDrawable();
		GradientDrawable gd_normal = new GradientDrawable();
		gd_normal.setShape(GradientDrawable.RECTANGLE);
		gd_normal.setColor(defaultColor);

		GradientDrawable gd_pressed = new GradientDrawable();
		gd_pressed.setShape(GradientDrawable.RECTANGLE);
		gd_pressed.setColor(specialColor);

		sld.addState(new int[] { specialState }, gd_pressed);
		sld.addState(new int[] {}, gd_normal);
		return sld;
	}

	/**
	 * Returns a mutable copy by parking the pixels in a memory-mapped file in the app's cache folder.
	 * The source can then be recycled before the copy is allocated, so the two never sit in memory
	 * together. The source is recycled, so use the returned bitmap. The file is always the same
	 * temp.tmp, so calls must not overlap.
	 */
	public static Bitmap convertToMutable(Bitmap imgIn) {
		try {
			// this is the file going to use temporally to save the bytes.
			// This file will not be a image, it will store the raw image data.
			// It is in the app's cache folder, which the app can always write.
			File file = new File(MyApplication.get().getCacheDir(), "temp.tmp");

			// Open an RandomAccessFile
			RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");

			// get the width and height of the source bitmap.
			int width = imgIn.getWidth();
			int height = imgIn.getHeight();
			Config type = imgIn.getConfig();

			// Copy the byte to the file
			FileChannel channel = randomAccessFile.getChannel();
			// The mapped region is exactly the pixel data, rowBytes times height. A 100x50
			// ARGB_8888 bitmap has 400 bytes per row and needs 20000 bytes.
			MappedByteBuffer map = channel.map(MapMode.READ_WRITE, 0, imgIn.getRowBytes() * height);
			imgIn.copyPixelsToBuffer(map);
			// recycle the source bitmap, this will be no longer used.
			imgIn.recycle();
			// recycle() has to come before the new allocation for the two copies never to coexist.
			// System.gc() is only a request to the runtime.
			System.gc();// try to force the bytes from the imgIn to be released

			// Create a new bitmap to load the bitmap again. Probably the memory
			// will be available.
			imgIn = Bitmap.createBitmap(width, height, type);
			// copyPixelsToBuffer moved the buffer position to the end, so it is rewound before the
			// pixels are read back.
			map.position(0);
			// load it back from temporary
			imgIn.copyPixelsFromBuffer(map);
			// close the temporary file and channel, then delete that also
			channel.close();
			randomAccessFile.close();

			// delete the temporary file
			file.delete();

		} catch (FileNotFoundException e) {
			// On a failure before recycle(), the input comes back unchanged.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return imgIn;
	}

	/**
	 * 替换图片中某一种颜色
	 *
	 * @param sourceImg
	 *            图片源
	 * @param originColor
	 *            原图中的颜色
	 * @param replaceColor
	 *            替换颜色
	 * @return
	 */
	public static Bitmap replaceColor(Bitmap sourceImg, int originColor, int replaceColor) {
		// getPixel and setPixel below need a mutable bitmap. An immutable input is replaced by
		// convertToMutable's copy, which recycles the caller's bitmap, so only the return value is
		// usable afterwards.
		if (!sourceImg.isMutable()) {
			sourceImg = convertToMutable(sourceImg);

		}
		int mBitmapWidth = sourceImg.getWidth();
		int mBitmapHeight = sourceImg.getHeight();

		for (int i = 0; i < mBitmapHeight; i++) {
			for (int j = 0; j < mBitmapWidth; j++) {
				int color = sourceImg.getPixel(j, i);
				// Matching is exact on all four ARGB channels, so antialiased edge pixels of a
				// nearly equal color are left alone. Each pixel costs one getPixel call, a million
				// for a 1000x1000 image.
				if (color == originColor) {
					sourceImg.setPixel(j, i, replaceColor);
				}
			}
		}
		return sourceImg;
	}

	/** 获取带有透明度的Bitmap */
	public static Bitmap changeAlpha(int resourceId, int alpha) {
		Bitmap originBitmap = null;
		try {
			// 获得Context
			Context context = MyApplication.get();
			// 获得屏幕宽度
			int xDimension = DeviceUtil.getWindowWidth();
			// 获得屏幕高度
			int yDimension = DeviceUtil.getWindowHeight();
			// 获得resourceId所对应的图片
			BitmapFactory.Options factory = new BitmapFactory.Options();
			factory.inJustDecodeBounds = true;
			originBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, factory);
			// 进行bitmap缩放处理
			int x = (int) Math.ceil((float) factory.outWidth / (float) xDimension);
			int y = (int) Math.ceil((float) factory.outHeight / (float) yDimension);
			// The resource is sampled down to the window. A 2160x3840 image on a 1080x1920 window
			// gives x=y=2, and anything smaller gives 1. The clamp also covers the 0 that an
			// undecodable resource produces.
			if (x>y) {
				factory.inSampleSize = (x > 1) ? x : 1;
			} else {
				factory.inSampleSize = (y > 1) ? y : 1;
			}
			factory.inJustDecodeBounds = false;
			originBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, factory);
			if (originBitmap != null) {
				// The faded copy is drawn onto a new bitmap of the same size and config through a
				// Paint whose alpha scales the source's own alpha. The decoded source is not
				// recycled.
				Bitmap bitmap = Bitmap.createBitmap(originBitmap.getWidth(), originBitmap.getHeight(),
						originBitmap.getConfig());
				Canvas canvas = new Canvas(bitmap);
				Paint paint = new Paint();
				paint.setAlpha(alpha);
				Matrix matrix = new Matrix();
				canvas.drawBitmap(originBitmap, matrix, paint);
				return bitmap;
			}else{
				return null;
			}
		} catch (OutOfMemoryError e) {
		}
		// Reached only after an OutOfMemoryError. The result is null if the error came before the
		// full decode finished, or the unfaded decoded resource if it came during the copy.
		return originBitmap;
	}

	/** 获取带有透明度的Bitmap */
	public static Bitmap changeAlpha(Bitmap originBitmap, int alpha) {
		if (originBitmap != null) {
			try {
				Bitmap bitmap = Bitmap.createBitmap(originBitmap.getWidth(), originBitmap.getHeight(),
						originBitmap.getConfig());
				Canvas canvas = new Canvas(bitmap);
				Paint paint = new Paint();
				paint.setAlpha(alpha);
				Matrix matrix = new Matrix();
				canvas.drawBitmap(originBitmap, matrix, paint);
				return bitmap;
			} catch (OutOfMemoryError e) {
				// If the copy cannot be allocated, the input comes back unfaded.
				return originBitmap;
			}
		} else {
			return null;
		}
	}
	/**
	 * 等比例压缩 btMap1在tarView中不会变形
	 * 同时建议bitmap的大小大于tarView的大小，否则无意义
	 * 用于需在目标View中完整展示bmp
	 * @param bitmap 原图
	 * @param targetWidth 压缩到目标宽度
	 * @param targetHeight 压缩到目标高度
	 */
	public static Bitmap compressBmp(Bitmap bitmap, float targetWidth, float targetHeight) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		//缩放比例为1时直接返回原图
		float factor1 = targetWidth / targetHeight;
		float factor2 = width * 1f / height;
		float scale = 1.0f;
		// The side that is relatively longer decides the scale, so the whole bitmap fits the
		// target. 2000x1000 into 500x500 has ratio 2 against 1, scale 4 and a result of 500x250. A
		// smaller bitmap gets a scale below 1 and is enlarged.
		if (factor1 < factor2){//按宽度放缩
			scale = width / targetWidth;
		}
		else{//按高度放缩
			scale = height /targetHeight;
		}
		// An exact fit returns the input itself rather than a copy. Otherwise the input is left
		// unrecycled beside the new bitmap.
		if(scale-1!=0){
			// 取得想要缩放的matrix参数
			Matrix matrix = new Matrix();
			matrix.postScale(1.0f/scale, 1.0f/scale);
			// 得到新的图片
			Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(),
					  matrix, true);
			return resizedBitmap;
		}else{
			return bitmap;
		}
	}

	/**
	 * 任意拉伸缩放matrix, tarView中完整显示bitmap
	 * @param bitmap
	 * @param targetWidth
	 * @param targetHeight
	 * @return
	 */
	public static Bitmap scaleBmp(Bitmap bitmap, float targetWidth, float targetHeight) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if(targetWidth==width&&targetHeight==height)
			return bitmap;
		Matrix matrixScale = new Matrix();
		// The x and y factors are independent, so the aspect ratio is not kept. 200x100 to 100x100
		// uses 0.5 and 1.0.
		matrixScale.postScale(targetWidth/width, targetHeight/height);
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(),
				  matrixScale, true);
		return resizedBitmap;
	}

	/**
	 * 主要用于压缩证件照Bitmap到指定宽度
	 * @param bitmap
	 * @param targetWidth
	 * @return
	 */
	public static Bitmap compressBitmap(Bitmap bitmap, float targetWidth) {
		if(bitmap==null){
			return null;
		}
		int width = bitmap.getWidth();
		// One factor, taken from the width, is applied to both axes, so the height follows the
		// aspect. 600x700 to width 300 gives 0.5 and 300x350.
		float f = targetWidth*1.0f/width;
		if(f-1!=0){
			// 取得想要缩放的matrix参数
			Matrix matrix = new Matrix();
			matrix.postScale(f, f);
			// 得到新的图片
			Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
			return resizedBitmap;
		}else{
			return bitmap;
		}
	}

	/**
	 * 压缩bitmap图片,并旋转图片
	 * @param bitmap 　源图
	 * @param scale　目标宽度与源图宽度的比例
	 * @param degree 旋转角度
	 */
	public static Bitmap rotateAndCompress(Bitmap bitmap, float scale, float degree) {
		// 取得想要缩放和旋转的matrix参数
		Matrix matrix = new Matrix();
		// Scale is applied first, then rotation. createBitmap sizes the result to the transformed
		// bounds, so a 400x300 bitmap scaled by 0.5 and turned 90 degrees becomes 150x200.
		if(scale!=1)
			matrix.postScale(scale,scale);
		if(degree!=0)
			matrix.postRotate(degree);
		// The input is not recycled here. With scale 1 and angle 0 the Matrix is identity, and
		// createBitmap may return the input itself.
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(),
				  matrix, true);
		return resizedBitmap;
	}

	/**
	 * 根据角度旋转图片
	 */
	public static Bitmap rotateBitmapByDegree(Bitmap bm, float degree) {
		if(bm==null)
			return null;

		Bitmap returnBm = null;
		// 根据旋转角度，生成旋转矩阵
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);

		// An OutOfMemoryError leaves returnBm null, and the input is then returned unrotated.
		try {
			// 将原始图片按照旋转矩阵进行旋转，并得到新的图片
			returnBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
		} catch (OutOfMemoryError e) {
		}
		if (returnBm == null) {
			returnBm = bm;
		}
		// The input is recycled only when a distinct rotated bitmap exists. createBitmap can
		// return its source, e.g. for a zero angle on an immutable bitmap, and that object must
		// stay usable.
		if (bm != returnBm) {
			bm.recycle();
		}
		return returnBm;
	}

	/**
	 * 对位图进行水印平铺处理
	 * @param bitmap 源位图
	 * @param mark 水印文字
	 */
	public static Bitmap createWatermark(Bitmap bitmap, String mark) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		// Draws onto a new ARGB_8888 bitmap of the same size; the source is neither changed nor
		// recycled.
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);

		Paint p = new Paint();
		// 水印的字体大小
		p.setTextSize(125);
		p.setAntiAlias(true);// 消除锯齿

		canvas.drawBitmap(bitmap, 0, 0, p);
		// 水印的颜色
		p.setColor(Color.parseColor("#22000000"));
		// save() and restore() bracket the -30 degree turn about the top-left corner, so only the
		// text rows are tilted.
		canvas.save();
		// 角度
		canvas.rotate(-30);

		// Rows are laid out in the turned frame out to the image diagonal. x starts at -w so rows
		// also cover the part of the image that falls at negative x once the canvas is turned.
		// Within a row, the text repeats every two text widths.
		float textWidth = p.measureText(mark);
		//对角线长度
		int diagonal = (int) Math.sqrt(w*w+h*h);
		//y方向循环起始坐标
		int positionY = h/10;
		int index = 0;
		float startX;
		// For a 1000x800 image the diagonal is 1280, and rows fall at y=80, 260, 440, 620, 800,
		// 980 and 1160, each h/10+100=180 apart. Odd rows shift right by one text width, so the
		// copies alternate between rows.
		while(positionY <= diagonal) {
			//奇数行错开一个文字宽度
			startX = -w + index++ % 2 * textWidth;
			for(float positionX = startX; positionX < diagonal; positionX += 2 * textWidth)
				canvas.drawText(mark, positionX, positionY, p);
			positionY = positionY + h/10 + 100;
		}
		canvas.restore();

		return bmp;
	}

	/**
	 * 为证件照添加背景色,由原图生成指定宽高的图片
	 * @param bitmap 源位图
	 * @param color 添加背景颜色
	 * @param targetWidth 目标证件照宽度
	 * @param targetHeight 目标证件照高度
	 */
	public static Bitmap getIdPhoto(Bitmap bitmap,int color,int targetWidth,int targetHeight) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		//绘制底图形
		Bitmap bmp = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
		//底图
		Canvas canvas = new Canvas(bmp);
		Paint p = new Paint();
		p.setTextSize(125);
		p.setAntiAlias(true);// 消除锯齿
		canvas.drawColor(color);

		// The photo is scaled to the target width and bottom-aligned on the colored background, so
		// a 600x600 photo on 300x400 becomes 300x300 at top 100. A scaled photo as tall as or
		// taller than the target is drawn from y=50, and its lower part is cut off at the canvas
		// edge: 600x900 becomes 300x450 and loses 100 rows.
		bitmap = compressBitmap(bitmap,targetWidth);
		int top = targetHeight - bitmap.getHeight();
		if(top<=0){
			top = 50;
		}
		canvas.drawBitmap(bitmap,0,top,p);
		canvas.save();
		canvas.restore();
		return bmp;
	}

	/**
	 * 获得圆形图片的方法
	 *
	 * @param bitmap
	 * @return
	 */
	public static Bitmap getCircleBMP(Bitmap bitmap) {

		if (bitmap == null){
			return null;
		}

		Bitmap output;
		int bmpWidth = bitmap.getWidth();
		int bmpHeight = bitmap.getHeight();
		float bmpLengh = 0;
		float leftPatch = 0;
		float topPatch = 0;
		// The output is a square of the shorter side, with the longer side centered. 400x300 gives
		// a 300 square and leftPatch 50, so the bitmap is drawn at x=-50.
		if(bmpWidth>=bmpHeight){
			bmpLengh = bmpHeight;
			leftPatch = (bmpWidth - bmpLengh) / 2;
			output = Bitmap.createBitmap((int) bmpLengh, (int) bmpLengh, Config.ARGB_8888);
		}else{
			bmpLengh = bmpWidth;
			topPatch = (bmpHeight - bmpLengh) / 2;
			output = Bitmap.createBitmap((int) bmpLengh, (int) bmpLengh, Config.ARGB_8888);

		}

		final Paint paint = new Paint();
		paint.setAntiAlias(true);

		Canvas canvas = new Canvas(output);
		canvas.drawCircle(bmpLengh / 2, bmpLengh / 2, bmpLengh / 2, paint);
		// SRC_IN keeps the bitmap's pixels only where the circle drawn first is opaque, so the
		// corners stay transparent.
		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		canvas.drawBitmap(bitmap, -leftPatch, -topPatch, paint);
		// The input is recycled, so callers should use only the returned bitmap.
		bitmap.recycle();
		return output;
	}

	/**
	 * 截取bitmap
	 * @param srcBitmap			原始bitmap
	 * @param firstPixelX		截取开始点的X值
	 * @param firstPixelY		截取开始点的Y值
	 * @param needWidth		需要截取的宽度
	 * @param needHeight		需要截取的高度
	 * @return 返回截取后的bitmap
	 */
	public static Bitmap cropBitmap(Bitmap srcBitmap, int firstPixelX, int firstPixelY, int needWidth, int needHeight, boolean recycleSrc) {
		// Width and height are trimmed at the right and bottom edges. A 500-wide source cut from
		// x=400 with needWidth 200 yields 100. A negative start, or one at or past the edge, makes
		// createBitmap throw.
		Bitmap cropBitmap = Bitmap.createBitmap(srcBitmap, firstPixelX, firstPixelY
				, firstPixelX+needWidth > srcBitmap.getWidth()?srcBitmap.getWidth()-firstPixelX:needWidth
				, firstPixelY+needHeight > srcBitmap.getHeight()?srcBitmap.getHeight()-firstPixelY:needHeight);
		// createBitmap can hand back the source itself when the region is the whole bitmap, so the
		// equals check keeps the result from being recycled.
		if(recycleSrc && srcBitmap != null && !srcBitmap.equals(cropBitmap) && !srcBitmap.isRecycled()){
			srcBitmap.recycle();
		}
		return cropBitmap;

	}

	/**
	 * 获取图片宽高
	 * 格式xxx+xxx
	 * @param path
	 * @return
	 */
	public static String getPicWidHei(String path) {
		String widhei = "";
		if(TextUtils.isEmpty(path)) return widhei ;

		BitmapFactory.Options opt = new Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		int picWidth = opt.outWidth;
		int picHeight = opt.outHeight;
		// Reports the displayed size: for EXIF 90 or 270 the stored width and height trade places,
		// so a 4032x3024 file tagged 90 gives 3024+4032. An empty path or an undecodable file
		// gives the empty string.
		int degree = getPicRotate(path);
		if(picWidth<= 0 || picHeight<= 0){
			return widhei ;
		}else{
			if(degree ==90|| degree ==270){//旋转了
				widhei = picHeight +"+"+picWidth;
			}else{
				widhei = picWidth +"+"+picHeight;
			}
		}

		return widhei ;
	}


	public static int getPicWid(String widhei) {
		if(TextUtils.isEmpty(widhei)) return 0 ;

		// split takes a regular expression, so the plus is escaped. 3024+4032 splits into 3024 and
		// 4032, and the first part is the width.
		String[] arr = widhei.split("\\+");
		int p1 = Integer.parseInt(arr[0]);
		return p1 ;
	}

	public static int getPicHei(String widhei) {
		if(TextUtils.isEmpty(widhei)) return 0 ;

		// Text without a plus has no second part and throws ArrayIndexOutOfBoundsException;
		// non-digits throw NumberFormatException.
		String[] arr = widhei.split("\\+");
		int p1 = Integer.parseInt(arr[1]);
		return p1 ;
	}


	/**
	 * 获取图片的旋转角度
	 * @param path 文件路径
	 * @return  水平或垂直方向的旋转角度
	 */
	public static int getPicRotate(String path) {

		int rotate = 0;
		try {
			//从文件路径生成exifinterface 对象
			ExifInterface exifInterface = new ExifInterface(path);
			//获取exif里的旋转角度
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Only the three pure rotations are mapped. Mirrored and transposed orientation tags,
			// like an absent tag, give 0, so the loaders here leave such images unflipped.
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
				case ExifInterface.ORIENTATION_NORMAL:
				default:
					break;
			}
		} catch (Exception e) {
			// Any failure to read the file, including a null path, is reported and yields 0, so
			// the loaders skip the rotation.
			e.printStackTrace();
			Slog.e("获取角度失败");
		}
		return rotate;
	}

	public static GradientDrawable getSolidCircle(int color) {
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(color);
		gd.setShape(GradientDrawable.OVAL);
		return gd;
	}

	public static GradientDrawable getHollowCircle(int strokeColor, int strokewidth) {
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(0xffffff);
		gd.setShape(GradientDrawable.OVAL);
		gd.setStroke(strokewidth, strokeColor);
		return gd;
	}
	public static GradientDrawable getHollowCircle(int strokeColor, int strokewidth, int solidColor) {
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(solidColor);
		gd.setShape(GradientDrawable.OVAL);
		gd.setStroke(strokewidth, strokeColor);
		return gd;
	}

	public static GradientDrawable getHollowRoundRec(int strokeColor, int radius, int strokeWidth) {
		GradientDrawable gd = new GradientDrawable();
		// 设置边框的颜色
		gd.setStroke(strokeWidth, strokeColor);
		// 设置填充的颜色
		gd.setColor(0xffffff);
		// 设置四个圆角的半径
		gd.setCornerRadius(radius);
		return gd;
	}

	public static GradientDrawable getEdgedRoundRec(int solidColor, int strokeColor, int stokeWidth, float[] radii) {

		GradientDrawable gd = new GradientDrawable();
		gd.setColor(solidColor);
		// 设置边框的颜色
		gd.setStroke(stokeWidth, strokeColor);
		// Unlike the state-list builders, any length other than 1 goes to setCornerRadii, which
		// reads eight values: x and y pairs starting at the top-left corner and going clockwise.
		if(radii!=null){
			if(radii.length==1){
				gd.setCornerRadius(radii[0]);
			}else{
				gd.setCornerRadii(radii);
			}
		}
		return gd;
	}

	public static GradientDrawable getSolidRoundRec(int solidColor, float[] radii) {

		GradientDrawable gd = new GradientDrawable();
		gd.setColor(solidColor);
		if(radii!=null){
			if(radii.length==1){
				gd.setCornerRadius(radii[0]);
			}else{
				gd.setCornerRadii(radii);
			}
		}
		return gd;
	}
	public static GradientDrawable getSolidRoundRec(int solidColor, float radius) {

		GradientDrawable gd = new GradientDrawable();
		gd.setColor(solidColor);
		gd.setCornerRadius(radius);
		return gd;
	}

	public static String convertUriToPath(Context mContext, Uri uri) {
		String path;
		if (null != uri && "content".equals(uri.getScheme())) {
			// Content URIs are resolved through the DATA column, and every other scheme uses the
			// URI's path.
			// A document provider may give no cursor, no row or no data column: the path is null then.
			Cursor cursor = mContext.getContentResolver().query(uri, new String[]{MediaStore.Files.FileColumns.DATA}, null, null, null);
			path = null;
			if (cursor != null) {
				if (cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA) >= 0) {
					path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
				}
				cursor.close();
			}
		} else {
			// Non-content schemes, such as file URIs, return the URI's path component as it is.
			path = uri.getPath();
		}
		return path;
	}

	/**
	 * Recycles, then asks the runtime for a collection. A null bitmap throws NullPointerException.
	 */
	public static void recycleBitmap(Bitmap bmp) {
		bmp.recycle();
		System.gc();
	}

	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality of 100 has no effect. Recycling comes only after
		// compress, so the encoded bytes are already in the stream.
		bmp.compress(CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}

		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String getBase64FromBmp(Bitmap bitmap) {
		String imgbase64Str = "";
		if (bitmap != null) {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// JPEG keeps no alpha channel, so transparency is lost. NO_WRAP yields one line
				// without line breaks, the form getBmpFromBase64 decodes. A null bitmap gives the
				// empty string.
				bitmap.compress(CompressFormat.JPEG, 100, bos);//将bitmap放入字节数组流中
				imgbase64Str = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return imgbase64Str;
	}

	public static Bitmap getBmpFromBase64(String string) {
		Bitmap bitmap = null;
		try {
			byte[] bitmapArray;
			// Text that is not valid Base64 throws IllegalArgumentException, which is caught and
			// gives null. Valid Base64 that is not an image makes decodeByteArray return null.
			bitmapArray = Base64.decode(string, Base64.NO_WRAP);
			bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * base64 转为视频
	 *
	 * @param base64
	 * @param videoFile
	 */
	public static void base64ToVideo(String base64, File videoFile) {
		try {
			// The decoded bytes are written as they are, replacing any earlier content of
			// videoFile. Failures are reported through Slog and not rethrown.
			byte[] videoByte = Base64.decode(base64, Base64.NO_WRAP);
			FileOutputStream fos = new FileOutputStream(videoFile);
			fos.write(videoByte, 0, videoByte.length);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			Slog.e("base64转换为视频异常:" + e);
		}
	}

	/**
	 * 将颜色透明度转换为 另一个颜色透明度
	 * @param baseColor 原始颜色，包含透明度
	 * @param ratio 倍数，新颜色的透明度为原始透明度的倍数
	 * @return 新的颜色，透明度为 baseColor.alpha*ratio
	 */
	public static int changeAlphaOfColor(int baseColor, float ratio) {
		// Color.red, green and blue already give 0 to 255, so those channels pass through as they
		// are; only alpha is scaled and capped. Alpha 128 gives 192 with ratio 1.5, 384 capped at
		// 255 with ratio 3, and 64 with ratio 0.5.
		int r = Color.red(baseColor);
		if (r>255) {
			r = 255;
		}
		int g = Color.green(baseColor);
		if (g>255) {
			g = 255;
		}
		int b = Color.blue(baseColor);
		if (b>255) {
			b = 255;
		}
		int a = Color.alpha(baseColor);
		a = (int)(a*ratio);
		if (a>255) {
			a = 255;
		}
		return Color.argb(a, r, g, b);
	}

	/**
	 * Paints the resource's alpha mask in one color. extractAlpha gives an alpha-only bitmap, and
	 * drawing it with a Paint fills each covered pixel with the paint color at the mask's
	 * coverage. The shape keeps its soft edges and loses its own colors. The resource is decoded
	 * at full size.
	 */
	public static Bitmap changeColor(Context mContext,int resourceId, int color){
		//解码选项
		BitmapFactory.Options factory = new BitmapFactory.Options();
		//输入和选项信息创建位图对象,
		Bitmap originBitmap = BitmapFactory.decodeResource(mContext.getResources(), resourceId, factory);
		Bitmap bitmap = Bitmap.createBitmap(originBitmap.getWidth(), originBitmap.getHeight(),
				originBitmap.getConfig());
		Canvas canvas = new Canvas(bitmap);
		//用指定颜色绘制原图的透明度通道
		Paint paint = new Paint();
		paint.setColor(color);
		Matrix matrix = new Matrix();
		Bitmap alphaBitmap = originBitmap.extractAlpha();
		canvas.drawBitmap(alphaBitmap, matrix, paint);
		return bitmap;
	}

	/**
	 * Same mask recoloring for a bitmap already in memory. The input is not recycled, and a null
	 * input gives null.
	 */
	public static Bitmap changeColor(Bitmap originBitmap,
									 int color) {
		if (originBitmap==null) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(originBitmap.getWidth(), originBitmap.getHeight(),
				originBitmap.getConfig());
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(color);
		Matrix matrix = new Matrix();
		Bitmap alphaBitmap = originBitmap.extractAlpha();
		canvas.drawBitmap(alphaBitmap, matrix, paint);
		return bitmap;
	}
	/**对颜色进行转换*/
	public static Bitmap changeColor(int resourceId, int color)
	{
		Bitmap originBitmap = null;
		// Sampled to the window as in changeAlpha, then recolored through the alpha mask as in
		// changeColor(Context, int, int). An OutOfMemoryError returns null or the uncolored
		// decode, depending on how far it got.
		try
		{
			// 获得Context
			Context context = MyApplication.get();
			// 获得屏幕宽度
			int xDimension = DeviceUtil.getWindowWidth();
			// 获得屏幕高度
			int yDimension = DeviceUtil.getWindowHeight();
			// 获得resourceId所对应的图片
			BitmapFactory.Options factory = new BitmapFactory.Options();
			factory.inJustDecodeBounds = true;
			originBitmap = BitmapFactory.decodeResource(context.getResources(),
					resourceId, factory);
			// 进行bitmap缩放处理
			int x = (int) Math.ceil((float) factory.outWidth
					/ (float) xDimension);
			int y = (int) Math.ceil((float) factory.outHeight
					/ (float) yDimension);
			if (x > y)
			{
				factory.inSampleSize = (x > 1) ? x : 1;
			}
			else
			{
				factory.inSampleSize = (y > 1) ? y : 1;
			}
			factory.inJustDecodeBounds = false;
			originBitmap = BitmapFactory.decodeResource(context.getResources(),
					resourceId, factory);
			Bitmap bitmap = Bitmap.createBitmap(originBitmap.getWidth(),
					originBitmap.getHeight(), originBitmap.getConfig());
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			paint.setColor(color);
			Matrix matrix = new Matrix();
			Bitmap alphaBitmap = originBitmap.extractAlpha();
			canvas.drawBitmap(alphaBitmap, matrix, paint);
			return bitmap;
		}
		catch (OutOfMemoryError e)
		{
		}
		return originBitmap;
	}
	/**
	 * Like changeColor(int, int), but takes its Resources from the given Activity and lets
	 * defaultSimpleSize raise the sample. A window sample of 2 with defaultSimpleSize 4 decodes at
	 * 4, while defaultSimpleSize 1 leaves the window sample of 2.
	 */
	public static Bitmap changeColor(Activity context, int resourceId,
																 int color, int defaultSimpleSize)
	{
		Bitmap originBitmap = null;
		try
		{
			// 获得resourceId所对应的图片
			BitmapFactory.Options factory = new BitmapFactory.Options();
			factory.inJustDecodeBounds = true;
			originBitmap = BitmapFactory.decodeResource(context.getResources(),
					resourceId, factory);
			// 获得窗口宽高
			int windowWidth = DeviceUtil.getWindowWidth();
			int windowHeight = DeviceUtil.getWindowHeight();

			// 进行bitmap缩放处理
			int sampleSize=1;
			int x = (int) Math.ceil((float) factory.outWidth
					/ (float) windowWidth);
			int y = (int) Math.ceil((float) factory.outHeight
					/ (float) windowHeight);
			if (x > y)
			{
				x = (x > 1) ? x : 1;
				sampleSize = x;
			}
			else
			{
				y = (y > 1) ? y : 1;
				sampleSize = y;
			}
			// 默认采样率为1，可以认为没有进行缩放
			if (defaultSimpleSize > 1)
			{
				sampleSize = (defaultSimpleSize > sampleSize ? defaultSimpleSize : sampleSize);
			}
			factory.inSampleSize = sampleSize;
			factory.inJustDecodeBounds = false;
			originBitmap = BitmapFactory.decodeResource(context.getResources(),
					resourceId, factory);
			Bitmap bitmap = Bitmap.createBitmap(originBitmap.getWidth(),
					originBitmap.getHeight(), originBitmap.getConfig());
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			paint.setColor(color);
			Matrix matrix = new Matrix();
			Bitmap alphaBitmap = originBitmap.extractAlpha();
			canvas.drawBitmap(alphaBitmap, matrix, paint);
			return bitmap;
		}
		catch (OutOfMemoryError e)
		{
		}
		return originBitmap;
	}
	/**对颜色进行转换*/
	public static Bitmap changeColor(int resourceId, int color,int shadeColor)
	{
		Bitmap originBitmap = null;
		//获取一个context,目前得到的是applicationcontext
		Context context = MyApplication.get();
		try
		{
			// 获得resourceId所对应的图片加载图片配置
			BitmapFactory.Options factory = new BitmapFactory.Options();
			//仅仅读取尺寸信息
			factory.inJustDecodeBounds = true;
			//根据图片Id和加载配置获取原生图片数据
			originBitmap = BitmapFactory.decodeResource(context.getResources(),
					resourceId, factory);
			int xDimension = DeviceUtil.getWindowWidth();
			int yDimension = DeviceUtil.getWindowHeight();
			// 进行bitmap缩放处理
			int ratio=1;
			//以屏幕x和y为缩小标准,获取原始图片的宽度和屏幕宽度比例
			int x = (int) Math.ceil((float) factory.outWidth / (float) xDimension);
			int y = (int) Math.ceil((float) factory.outHeight / (float) yDimension);
			//x方向更长，则宽度缩小x倍
			if (x>y) {
				ratio = (x > 1) ? x : 1;
			} else {//y比x长，缩小y倍
				ratio = (y > 1) ? y : 1;
			}
			factory.inSampleSize = ratio;
			factory.inJustDecodeBounds = false;
			//重新加载原生图片
			originBitmap = BitmapFactory.decodeResource(context.getResources(),
					resourceId, factory);
			Bitmap bitmap = Bitmap.createBitmap(originBitmap.getWidth(),
					originBitmap.getHeight(), originBitmap.getConfig());
			//画布
			Canvas canvas = new Canvas(bitmap);
			//画笔
			Paint paint = new Paint();
			Bitmap alphaBitmap = originBitmap.extractAlpha();

			//阴影
			BlurMaskFilter bf = new BlurMaskFilter(2,Blur.INNER);    //边缘模糊
			// The shade is the same mask blurred inward by a 2 pixel BlurMaskFilter and drawn 2
			// pixels lower. The colored mask drawn next at 0,0 covers all but a 2 pixel band along
			// the lower edge, which is where the shade shows.
			paint.setColor(shadeColor);
			paint.setMaskFilter(bf);
			canvas.drawBitmap(alphaBitmap, 0, 2, paint);			

			//绘制原色图片
			paint.setColor(color);
			canvas.drawBitmap(alphaBitmap, 0, 0, paint);
			return bitmap;
		}
		catch (OutOfMemoryError e)
		{
		}
		//默认原图
		return originBitmap;
	}
	/**
	 * Same two-pass shade drawing as changeColor(int, int, int). The sample comes from the
	 * Activity's default display size and is raised to defaultSimpleSize when that is larger than
	 * 1.
	 */
	public static Bitmap changeColor(Activity context, int resourceId,
																 int color, int defaultSimpleSize,int shadeColor)
	{
		Bitmap originBitmap = null;
		try
		{
			// 获得resourceId所对应的图片
			BitmapFactory.Options factory = new BitmapFactory.Options();
			factory.inJustDecodeBounds = true;
			originBitmap = BitmapFactory.decodeResource(context.getResources(),
					resourceId, factory);
			// 用于获得手机屏幕的宽高
			WindowManager windowmanager = context.getWindowManager();
			Display display = windowmanager.getDefaultDisplay();
			int windowWidth = display.getWidth();
			int windowHeight = display.getHeight();

			// 进行bitmap缩放处理
			int sampleSize=1;
			int x = (int) Math.ceil((float) factory.outWidth
					/ (float) windowWidth);
			int y = (int) Math.ceil((float) factory.outHeight
					/ (float) windowHeight);
			if (x > y)
			{
				x = (x > 1) ? x : 1;
				sampleSize = x;
			}
			else
			{
				y = (y > 1) ? y : 1;
				sampleSize = y;
			}
			// 默认采样率为1，可以认为没有进行缩放
			if (defaultSimpleSize > 1)
			{
				sampleSize = (defaultSimpleSize > sampleSize ? defaultSimpleSize : sampleSize);
			}
			factory.inSampleSize = sampleSize;
			factory.inJustDecodeBounds = false;
			originBitmap = BitmapFactory.decodeResource(context.getResources(),
					resourceId, factory);
			Bitmap bitmap = Bitmap.createBitmap(originBitmap.getWidth(),
					originBitmap.getHeight(), originBitmap.getConfig());
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			Bitmap alphaBitmap = originBitmap.extractAlpha();
			BlurMaskFilter bf = new BlurMaskFilter(2,Blur.INNER);    //边缘模糊
			paint.setColor(shadeColor);
			paint.setMaskFilter(bf);
			canvas.drawBitmap(alphaBitmap, 0, 2, paint);

			paint.setColor(color);
			canvas.drawBitmap(alphaBitmap, 0, 0, paint);
			return bitmap;
		}
		catch (OutOfMemoryError e)
		{
		}
		return originBitmap;
	}


}
