/*
 * Runs ImageMagick commands through im4java to resize, crop, round, combine and caption images.
 * The constructor checks once whether the `convert` tool can be found and records that in a flag.
 * The stream-based resizes check that flag and feed the image through a stdin/stdout pipe. The
 * path-based methods (round, composite, addtext) rewrite the file at the given path in place,
 * using getSize to read its dimensions first. Every failure is rethrown as ImageRuntimeException.
 */
package backlog.port.adapter.image;

import backlog.domain.model.config.BacklogConfiguration;

import java.awt.Font;
import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.imageio.stream.ImageInputStream;
import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.nulab.commons.image.ImageRuntimeException;

import org.apache.commons.io.FileUtils;
import org.im4java.core.ConvertCmd;
import org.im4java.core.IM4JavaException;
import org.im4java.core.IMOperation;
import org.im4java.core.IdentifyCmd;
import org.im4java.process.ArrayListOutputConsumer;
import org.im4java.process.Pipe;
import org.im4java.process.ProcessStarter;

@Singleton
public class ImageMagickUtil {

	/**
	 * Indexes into the two-element arrays used here, both getSize's {width, height} result and the
	 * "WxH" split inside it.
	 */
	private static final int WIDTH = 0;
	private static final int HEIGHT = 1;

	/**
	 * Set once in the constructor; only the two Object-input resize methods consult it, through
	 * assertAvailable.
	 */
	private boolean imAvailable;

	/**
	 * コンストラクタ
	 * ImageMagickが使えるかどうかチェックする
	 */
	@Inject
	public ImageMagickUtil(BacklogConfiguration configuration) {
		String toolPath = configuration.im4javaToolPath();
		ConvertCmd convertCmd = new ConvertCmd();
		try {
			// searchForCmd throws when `convert` is not found under toolPath, which lands in the
			// catch and leaves the flag false.
			convertCmd.searchForCmd("convert", toolPath);
			imAvailable = true;
			// Only reached when the tool was found, so later ConvertCmd and IdentifyCmd instances
			// search this path without per-command setup.
			ProcessStarter.setGlobalSearchPath(toolPath);
		} catch (Exception e) {
			imAvailable = false;
		}
	}

	public final boolean isAvailable() {
		return imAvailable;
	}

	/**
	 * リサイズ
	 * @param input ImageInputStream または InputStream
	 * @param os OutputStream
	 * @param width 最大幅
	 * @param height 最大高さ
	 * @param format フォーマット
	 * @param aspectFix true: アスペクトを固定
	 * @param shrinkOnly true: リサイズ指定に '>' を付加
	 * @param enlargeOnly true: リサイズ指定に '<' を付加
	 */
	public final void resize(Object input, OutputStream os, int width, int height, String format,
			boolean aspectFix, boolean shrinkOnly, boolean enlargeOnly) {
		// Fails with IllegalStateException before any process or pipe is created.
		assertAvailable();
		try {
			resizeByIm4Java(input, os, width, height, format, aspectFix, shrinkOnly, enlargeOnly);
		} catch (Exception e) {
			// Checked im4java and IO exceptions are wrapped so callers only see an unchecked
			// ImageRuntimeException.
			throw new ImageRuntimeException(e);
		}
	}

	/**
	 * リサイズ by ImageMagick（指定サイズの余白付き）
	 * @param input ImageInputStream または InputStream
	 * @param os OutputStream
	 * @param width 幅
	 * @param height 高さ
	 * @param format フォーマット
	 * @param aspectFix true: アスペクト比を固定
	 * @param shrinkOnly true: リサイズ指定に '>' を付加
	 * @param enlargeOnly true: リサイズ指定に '<' を付加
	 */
	public final void resizeWithExtent(Object input, OutputStream os, int width, int height, String format,
			boolean aspectFix, boolean shrinkOnly, boolean enlargeOnly) {
		assertAvailable();
		try {
			resizeWithExtentByIm4Java(input, os, width, height, format, aspectFix, shrinkOnly, enlargeOnly);
		} catch (Exception e) {
			throw new ImageRuntimeException(e);
		}
	}

	/**
	 * リサイズ by ImageMagick（中央で切り抜いてPNGで出力）
	 * @param input 入力
	 * @param output 出力
	 * @param width 幅
	 * @param height 高さ
	 */
	public final void resize(FileInputStream input, FileOutputStream output, int width, int height) {
		// Does not check availability first. The '^' flag makes the smaller side reach the target,
		// and the centered crop then trims the overflow. For example, 400x300 to 100x100 resizes
		// to 133x100 and crops to the middle 100x100.
		try {
			IMOperation imOperation = new IMOperation();
			// "-" makes convert read the image from stdin, which pipeIn fills from the input
			// stream.
			imOperation.addImage("-");

			// リサイズ
			imOperation.resize(width, height, '^');
			imOperation.gravity("center");
			imOperation.crop(width, height, 0, 0);

			//イメージを出力
			imOperation.addImage("png:-");
			ConvertCmd cmd = new ConvertCmd();
			Pipe pipeIn = new Pipe(input, null);
			Pipe pipeOut = new Pipe(null, output);
			cmd.setInputProvider(pipeIn);
			cmd.setOutputConsumer(pipeOut);
			cmd.run(imOperation);
		} catch (Exception e) {
			throw new ImageRuntimeException(e);
		}
	}

	/**
	 * 画像を丸くする
	 *
	 * @param path path
	 */
	public final void round(String path)
	{
		//座標情報取得
		int size[] = getSize(path);
		// Read before the convert run because the same path is overwritten at the end.
		int width = size[WIDTH];
		int height = size[HEIGHT];

		try
		{
			//全部透過で新しい画像を作る
			IMOperation imOperation = new IMOperation();
			// A fully transparent canvas of the source's size is the mask that the ellipse is
			// painted on.
			imOperation.size(width, height);
			imOperation.addImage("xc:none");

			//透明の画像に白で楕円を塗りつぶし
			imOperation.alpha("activate");
			imOperation.channel("rgba");
			imOperation.fill("white");
			// Center and radii come from the size. For example, 100x80 gives center 50,40 and
			// radii 49,39, so the ellipse stays one pixel inside the edges.
			int ellipseX = width/2;
			int ellipseY = height/2;
			imOperation.draw("ellipse " + ellipseX + "," + ellipseY + "," +
					(ellipseX - 1) + "," + (ellipseY - 1) + ",0,360");
			imOperation.addImage(path);

			//楕円の部分だけ元画像を残して丸くする
			imOperation.compose("src_in");
			imOperation.composite();
			// The output goes to the input path, so the original image is replaced.
			imOperation.addImage(path);

			ConvertCmd cmd = new ConvertCmd();
			cmd.run(imOperation);
		}
		catch (Exception e)
		{
			throw new ImageRuntimeException(e);
		}
	}

	/**
	 * 合成
	 * 空のキャンバスを新しく作成し、まずマージン付きでベースイメージを貼り付ける
	 * その上にposition指定通りに合成イメージを追加することで合成を行う
	 * @param topOfBase 親イメージのパス
	 * @param overlay 合成するイメージのパス
	 * @param topWidth キャンバスの大きさ(横）
	 * @param topHeight キャンバスの大きさ（縦）
	 * @param position 合成イメージの配置（ImageMagickのgravity指定）
	 * @param margin1 ベースイメージの横方向のオフセット
	 * @param margin2 ベースイメージの縦方向のオフセット
	 */
	public final void composite(String topOfBase, String overlay, int topWidth,
			int topHeight, String position, int margin1, int margin2)
	{
		//ベースの大きさ取得
		int size[] = getSize(topOfBase);

		// The base size was taken before this point because the first run below overwrites
		// topOfBase.
		try
		{
			//まず空のキャンバスを追加
			IMOperation imOperation = new IMOperation();
			imOperation.size(topWidth, topHeight);
			imOperation.addImage("xc:none");

			//その上にベースのイメージを指定配置で重ね合わせ
			imOperation.gravity("center");
			// The parentheses limit the geometry offset to the base image, placing it at margin1,
			// margin2 from the canvas center.
			imOperation.openOperation();
				imOperation.addImage(topOfBase);
				imOperation.geometry(size[WIDTH], size[HEIGHT], margin1, margin2);
				imOperation.closeOperation();
			imOperation.composite();
			// The first pass saves the padded base back over topOfBase, which the second pass then
			// reads.
			imOperation.addImage(topOfBase);

			ConvertCmd cmd = new ConvertCmd();
			cmd.run(imOperation);

			//合成画像をベースに貼り付け
			imOperation = new IMOperation();
			imOperation.addImage(topOfBase);
			// The overlay is placed by the caller's gravity, with no offset, on the enlarged base.
			imOperation.gravity(position);
			imOperation.openOperation();
				imOperation.addImage(overlay);
				imOperation.closeOperation();
			imOperation.composite();
			imOperation.addImage(topOfBase);

			cmd = new ConvertCmd();
			cmd.run(imOperation);

		}catch (Exception e)
		{
			throw new ImageRuntimeException(e);
		}
	}

	/**
	 * テキスト追加
	 * @param path
	 * @param text
	 * @param font
	 * @param color
	 * @param width
	 * @param height
	 * @param point
	 */
	public final void addtext(String path, String text, Font font, String color,
			int width, int height, Point point)
	{
		// Declared outside the try so the finally block can still delete it. It stays null if
		// createTempFile fails, and deleteQuietly ignores null.
		File tmpFile = null;
		try
		{
			//テキストイメージ生成
			tmpFile = File.createTempFile("tmp", ".png");

			//全部透過で新しい画像をつくり、それに書き込む
			IMOperation imOperation = new IMOperation();
			imOperation.size(width, height);
			imOperation.addImage("xc:none");

			//文字を出力
			imOperation.font(font.getName());
			imOperation.pointsize(font.getSize());
			imOperation.gravity("center");
			imOperation.fill(color);
			// Coordinates 0,0 under center gravity put the text in the middle of the width x
			// height canvas.
			imOperation.draw("text " + " 0,0 '" + text + "'");
			imOperation.addImage(tmpFile.getPath());

			ConvertCmd cmd = new ConvertCmd();
			cmd.run(imOperation);

			//テキストの出力場所を指定
			imOperation = new IMOperation();
			imOperation.addImage(path);
			imOperation.gravity("center");
			imOperation.openOperation();
				imOperation.addImage(tmpFile.getPath());
				// The offset is measured from the center of the target image, because gravity is
				// center.
				imOperation.geometry(width, height, (int)point.getX(), (int)point.getY());
				imOperation.closeOperation();
			imOperation.composite();
			imOperation.addImage(path);

			cmd = new ConvertCmd();
			cmd.run(imOperation);
		}
		catch (Exception e)
		{
			throw new ImageRuntimeException(e);
		} finally {
			// Runs on success and on failure, so the temporary PNG does not outlive the call.
			FileUtils.deleteQuietly(tmpFile);
		}
	}

	/**
	 * 大きさ取得
	 * @return int[]{width, height}
	 */
	private final int[] getSize(String path)
	{
		// Verbose identify prints a "Geometry:" line that is parsed below.
		IMOperation imOperation = new IMOperation();
		imOperation.verbose();
		imOperation.addImage(path);
		IdentifyCmd cmd = new IdentifyCmd();
		ArrayListOutputConsumer arrayListOutput = new ArrayListOutputConsumer();
		cmd.setOutputConsumer(arrayListOutput);
		try {
			cmd.run(imOperation);
		} catch (Exception e) {
			throw new ImageRuntimeException(e);
		}
		ArrayList<String> arrayData = arrayListOutput.getOutput();
		int width = 0;
		int height = 0;

		// For example, "  Geometry: 640x480+0+0" is cut after the 12-character prefix up to "+",
		// giving "640x480", so width 640 and height 480. If several lines match, the last one
		// wins.
		for (String str : arrayData)
			if (str.startsWith("  Geometry: ") && str.indexOf("+") != -1)
			{
				String[] sizeData = str.substring(12, str.indexOf("+")).split("x");
				width = new Integer(sizeData[WIDTH]);
				height = new Integer(sizeData[HEIGHT]);
			}

		// Returns {0, 0} when no Geometry line with an offset was found.
		return new int[]{width, height};
	}

	private void resizeByIm4Java(Object input, OutputStream os, int width, int height, String format,
			boolean fixAspect, boolean shrinkOnly, boolean enlargeOnly)
			throws IOException, InterruptedException, IM4JavaException {
		// An ImageInputStream is wrapped so the pipe can read it as a plain InputStream. Any other
		// type leaves is null.
		InputStream is = null;
		if (input instanceof ImageInputStream) {
			is = new Im4JavaInputStream((ImageInputStream) input);
		} else if (input instanceof InputStream) {
			is = (InputStream) input;
		}
		resizeByIm4Java(is, os, width, height, format, fixAspect, shrinkOnly, enlargeOnly);
	}

	private void resizeByIm4Java(InputStream is, OutputStream os, int width, int height, String format,
			boolean fixAspect, boolean shrinkOnly, boolean enlargeOnly)
			throws IOException, InterruptedException, IM4JavaException {
		IMOperation imOperation = new IMOperation();
		// This first "-" is the stdin input; the second "-" at the end is the stdout output,
		// written in the chosen format.
		imOperation.addImage("-");
		imOperation.format(format);

		// Flags are concatenated in a fixed order; e.g. fixAspect false and shrinkOnly true give
		// "!>".
		StringBuffer sizingOptions = new StringBuffer();
		if (!fixAspect) {
			sizingOptions.append('!');
		}
		if (shrinkOnly) {
			sizingOptions.append('>');
		}
		if (enlargeOnly) {
			sizingOptions.append('<');
		}

		imOperation.resize(width, height, sizingOptions.toString());
		// Applies only to JPEG output, in either spelling and any letter case.
		if (format.equalsIgnoreCase("jpeg") || format.equalsIgnoreCase("jpg")) {
			imOperation.define("jpeg:size=" + width + "x" + height);
		}

		imOperation.addImage("-");
		ConvertCmd cmd = new ConvertCmd();
		Pipe pipeIn = new Pipe(is, null);
		Pipe pipeOut = new Pipe(null, os);
		cmd.setInputProvider(pipeIn);
		cmd.setOutputConsumer(pipeOut);
		cmd.run(imOperation);
	}

	private void resizeWithExtentByIm4Java(Object input, OutputStream os, int width, int height, String format,
			boolean fixAspect, boolean shrinkOnly, boolean enlargeOnly)
			throws IOException, InterruptedException, IM4JavaException {
		// Same dispatch as resizeByIm4Java: it wraps an ImageInputStream, passes an InputStream
		// through, and otherwise leaves null.
		InputStream is = null;
		if (input instanceof ImageInputStream) {
			is = new Im4JavaInputStream((ImageInputStream) input);
		} else if (input instanceof InputStream) {
			is = (InputStream) input;
		}
		resizeWithExtentByIm4Java(is, os, width, height, format, fixAspect, shrinkOnly, enlargeOnly);
	}

	private void resizeWithExtentByIm4Java(InputStream is, OutputStream os, int width, int height, String format,
			boolean fixAspect, boolean shrinkOnly, boolean enlargeOnly)
			throws IOException, InterruptedException, IM4JavaException {
		IMOperation imOperation = new IMOperation();
		imOperation.addImage("-");
		imOperation.format(format);

		// JPEG has no alpha channel, so padding is white; other formats pad with transparency.
		if (format.equalsIgnoreCase("jpeg") || format.equalsIgnoreCase("jpg")) {
			imOperation.background("white");
		} else {
			//透過画像を保持
			imOperation.background("transparent");
		}

		StringBuffer sizingOptions = new StringBuffer();
		if (!fixAspect) {
			sizingOptions.append('!');
		}
		if (shrinkOnly) {
			sizingOptions.append('>');
		}
		if (enlargeOnly) {
			sizingOptions.append('<');
		}

		imOperation.resize(width, height, sizingOptions.toString());
		if (format.equalsIgnoreCase("jpeg") || format.equalsIgnoreCase("jpg")) {
			imOperation.define("jpeg:size=" + width + "x" + height);
		}

		imOperation.gravity("center");
		// Pads or crops to exactly width x height around the center. For example, 200x100 into
		// 100x100 with the aspect fixed resizes to 100x50 and then gets 25 rows of background
		// above and below.
		imOperation.extent(width, height);

		imOperation.addImage("-");
		ConvertCmd cmd = new ConvertCmd();
		Pipe pipeIn = new Pipe(is, null);
		Pipe pipeOut = new Pipe(null, os);
		cmd.setInputProvider(pipeIn);
		cmd.setOutputConsumer(pipeOut);
		cmd.run(imOperation);
	}

	/**
	 * Called only by the two public Object-input resize methods.
	 */
	private void assertAvailable() {
		if (!imAvailable) {
			throw new IllegalStateException("ImageMagick がインストールされていないか、パスの設定が過っています。");
		}
	}

	/**
	 * Adapts an ImageInputStream to InputStream so it can feed an im4java Pipe; every call
	 * delegates to the wrapped stream.
	 */
	private static class Im4JavaInputStream extends InputStream {

		private ImageInputStream imageInput;

		public Im4JavaInputStream(ImageInputStream iiss) {
			imageInput = iiss;
		}

		@Override
		public int available() throws IOException {
			// Remaining bytes are the stream length minus the current position, narrowed to int.
			return (int) (imageInput.length() - imageInput.getStreamPosition());
		}

		@Override
		public synchronized void mark(int readlimit) {
			// Delegates to the ImageInputStream's own mark; reset returns to the position saved
			// there.
			imageInput.mark();
		}

		@Override
		public boolean markSupported() {
			return false;
		}

		@Override
		public synchronized void reset() throws IOException {
			imageInput.reset();
		}

		@Override
		public long skip(long n) throws IOException {
			// Uses skipBytes(long), which returns how many bytes were actually skipped.
			return imageInput.skipBytes(n);
		}

		@Override
		public void close() throws IOException {
			imageInput.close();
		}

		@Override
		public int read() throws IOException {
			return imageInput.read();
		}

		@Override
		public int read(byte[] b) throws IOException {
			return imageInput.read(b);
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			return imageInput.read(b, off, len);
		}

	}

}
