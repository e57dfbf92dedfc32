/*
 * Reads a cover image and returns its text lines, each with a confidence score and an axis-aligned
 * rectangle in the image's pixel coordinates, using three ONNX models loaded once by the
 * constructor. recognize decodes the image, rescales and pads it, and passes it to detect, which
 * turns the detection model's probability map into four-corner boxes in reading order. Each box is
 * warped into an upright crop, classify turns crops it judges upside down, and recognizeCrops
 * batches the crops through the recognition model and decodes them with CtcDecode. The three
 * sessions and the alphabet are set once in the constructor and only read afterwards; close
 * releases the sessions.
 */
package com.melravia.app.ocr;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;
import ai.onnxruntime.TensorInfo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melravia.app.CoverTextLine;

import de.lighti.clipper.Clipper;
import de.lighti.clipper.ClipperOffset;
import de.lighti.clipper.Path;
import de.lighti.clipper.Paths;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.geometry.Geometry;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public final class OcrEngine implements AutoCloseable {
    /**
     * The constructor takes index 0 as the detection model, 1 as the orientation classifier and 2
     * as the recognition model, and each name is looked up under the assets folder cover-ocr.
     */
    public static final String[] MODELS = {
            "PP-OCRv6_det_small.onnx",
            "ch_ppocr_mobile_v2.0_cls_mobile.onnx",
            "PP-OCRv6_rec_small.onnx",
    };

    private final OrtEnvironment env;
    private final OrtSession det;
    private final OrtSession cls;
    private final OrtSession rec;
    /**
     * Index 0 holds an empty string and the last entry a single space, with the metadata's lines
     * in between, so its length is the metadata line count plus two.
     */
    private final String[] alphabet;

    /**
     * OpenCV's native library is loaded first because every later step builds Mats. Sessions go
     * into locals, so if any step fails the ones already opened are closed and the final fields
     * are never partly set.
     */
    public OcrEngine(Context context) throws Exception {
        System.loadLibrary("opencv_java5");
        env = OrtEnvironment.getEnvironment();
        env.setTelemetry(false);
        OrtSession nextDet = null;
        OrtSession nextCls = null;
        OrtSession nextRec = null;
        // Each session runs on two intra-op threads and one inter-op thread, with thread spinning
        // and the CPU arena allocator turned off.
        try (OrtSession.SessionOptions options = new OrtSession.SessionOptions()) {
            options.setIntraOpNumThreads(2);
            options.setInterOpNumThreads(1);
            options.setCPUArenaAllocator(false);
            options.addConfigEntry("session.intra_op.allow_spinning", "0");
            options.addConfigEntry("session.inter_op.allow_spinning", "0");
            options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
            nextDet = load(context, MODELS[0], options);
            nextCls = load(context, MODELS[1], options);
            nextRec = load(context, MODELS[2], options);
            // The recognition model carries its character set in its metadata
            String characters = nextRec.getMetadata().getCustomMetadata().get("character");
            if (characters == null) throw new IOException("Missing OCR alphabet");
            ArrayList<String> loaded = new ArrayList<>();
            loaded.add("");
            // Lines may end in either LF or CRLF. Example: a metadata value with 6623 lines gives
            // an alphabet of 6625 entries, which the recognition model's last output dimension
            // must equal.
            loaded.addAll(Arrays.asList(characters.split("\\r?\\n")));
            loaded.add(" ");
            alphabet = loaded.toArray(new String[0]);
            // Only the first output's shape is checked; its last dimension is the number of
            // classes per time step.
            long[] output = ((TensorInfo) nextRec.getOutputInfo().values().iterator().next()
                    .getInfo()).getShape();
            if (output[output.length - 1] != alphabet.length) {
                throw new IOException("OCR alphabet size mismatch");
            }
        } catch (Throwable e) {
            if (nextRec != null) nextRec.close();
            if (nextCls != null) nextCls.close();
            if (nextDet != null) nextDet.close();
            throw e;
        }
        det = nextDet;
        cls = nextCls;
        rec = nextRec;
    }

    /**
     * Reads the whole model asset into memory and builds the session from those bytes; the asset
     * stream is closed by the try block.
     */
    private OrtSession load(Context context, String name, OrtSession.SessionOptions options)
            throws Exception {
        try (InputStream input = context.getAssets().open("cover-ocr/" + name)) {
            return env.createSession(readBytes(input), options);
        }
    }

    /**
     * The shape's element count must match data.length, and the tensor is fed to the session's
     * first input name. The input tensor is closed after the run, but the returned Result must be
     * closed by the caller.
     */
    private OrtSession.Result infer(OrtSession session, float[] data, long... shape) throws OrtException {
        try (OnnxTensor input = OnnxTensor.createTensor(env, FloatBuffer.wrap(data), shape)) {
            return session.run(Collections.singletonMap(session.getInputNames().iterator().next(), input));
        }
    }

    /**
     * Reads until end of stream in 64 KiB chunks; an empty stream yields an empty array.
     */
    static byte[] readBytes(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
        return output.toByteArray();
    }

    private static double distance(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    /**
     * The value is truncated to an int, then rounded to the nearest multiple of 32, with 32 as the
     * floor. Example: 750.4 becomes 750, 750/32 = 23.44 rounds to 23, giving 736; 10 gives 0 and
     * so 32. Math.rint sends ties to even, so 48 gives 64 and 80 also gives 64.
     */
    private static int rounded32(double value) {
        return Math.max(32, (int) Math.rint((int) value / 32.0) * 32);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Builds one float tensor of shape [n, 3, height, maximumWidth]. Each image is resized to the
     * given height with its aspect ratio kept, but its width is capped at maximumWidth, so wider
     * images get squeezed. Example: a 100x20 crop at height 48 needs ceil(240) = 240 columns,
     * which the classifier's 192 cap reduces to 192. Images must be 8-bit, three-channel.
     */
    private static float[] batch(List<Mat> images, int height, int maximumWidth) {
        float[] data = new float[images.size() * 3 * height * maximumWidth];
        int plane = height * maximumWidth;
        for (int index = 0; index < images.size(); index++) {
            Mat source = images.get(index);
            Mat resized = new Mat();
            int width = Math.min(maximumWidth, (int) Math.ceil(source.cols() * height / (double) source.rows()));
            Imgproc.resize(source, resized, new Size(width, height));
            byte[] pixels = new byte[height * width * 3];
            resized.get(0, 0, pixels);
            resized.release();
            // Planar layout, normalized to [-1, 1]; columns past the resized width stay zero
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    for (int c = 0; c < 3; c++) {
                        int value = pixels[(y * width + x) * 3 + c] & 255;
                        // (v / 255 - 0.5) / 0.5 maps 0 to -1 and 255 to 1, so the zero left in
                        // padding columns equals a mid grey of 127.5.
                        data[index * 3 * plane + c * plane + y * maximumWidth + x] = (value / 255.0f - 0.5f) / 0.5f;
                    }
                }
            }
        }
        return data;
    }

    /**
     * Unlike batch, this resizes to exactly height by width, so the image's aspect ratio shifts
     * slightly by the rounding to multiples of 32.
     */
    private static float[] detectionInput(Mat image, int height, int width) {
        Mat resized = new Mat();
        Imgproc.resize(image, resized, new Size(width, height));
        int plane = height * width;
        byte[] pixels = new byte[plane * 3];
        resized.get(0, 0, pixels);
        resized.release();
        float[] data = new float[pixels.length];
        // Interleaved BGR bytes to planar BGR floats in [-1, 1]
        for (int pixel = 0; pixel < plane; pixel++) {
            int blue = pixels[pixel * 3] & 255;
            int green = pixels[pixel * 3 + 1] & 255;
            int red = pixels[pixel * 3 + 2] & 255;
            data[pixel] = (float) (((blue * 0.003921569f) - 0.5) / 0.5);
            data[plane + pixel] = (float) (((green * 0.003921569f) - 0.5) / 0.5);
            data[plane * 2 + pixel] = (float) (((red * 0.003921569f) - 0.5) / 0.5);
        }
        return data;
    }

    /**
     * Needs exactly four points. After sorting by x, the two leftmost are split by y into top-left
     * and bottom-left, and the two rightmost into top-right and bottom-right. The result runs
     * top-left, top-right, bottom-right, bottom-left, which is the order crop and the side-length
     * checks in detect rely on.
     */
    private static Point[] order(Point[] points) {
        Point[] ordered = points.clone();
        java.util.Arrays.sort(ordered, Comparator.comparingDouble((Point point) -> point.x));
        if (ordered[0].y > ordered[1].y) {
            Point swap = ordered[0];
            ordered[0] = ordered[1];
            ordered[1] = swap;
        }
        if (ordered[2].y > ordered[3].y) {
            Point swap = ordered[2];
            ordered[2] = ordered[3];
            ordered[3] = swap;
        }
        return new Point[]{ordered[0], ordered[2], ordered[3], ordered[1]};
    }

    /**
     * Fits the minimum-area rotated rectangle around the contour and returns its corners in
     * order's layout.
     */
    private static Point[] miniBox(MatOfPoint2f contour) {
        RotatedRect rectangle = Geometry.minAreaRect(contour);
        Point[] points = new Point[4];
        rectangle.points(points);
        return order(points);
    }

    // Grows the box outward by area * 1.6 / perimeter
    private static Point[] unclip(Point[] polygon) {
        // The signed area comes from the shoelace formula over the four corners, and corners are
        // truncated to whole numbers for Clipper. Example: a 100x20 box has area 2000 and
        // perimeter 240, so it is offset by 2000 * 1.6 / 240 = 13.3 px on every side. Round joins
        // add many corner points, and all result contours are merged into one list, which detect
        // then refits with miniBox.
        Path path = new Path();
        double signedArea = 0;
        double perimeter = 0;
        for (int i = 0; i < 4; i++) {
            Point a = polygon[i];
            Point b = polygon[(i + 1) % 4];
            signedArea += a.x * b.y - b.x * a.y;
            perimeter += distance(a, b);
            path.add(new de.lighti.clipper.Point.LongPoint((long) a.x, (long) a.y));
        }
        ClipperOffset offsetter = new ClipperOffset();
        offsetter.addPath(path, Clipper.JoinType.ROUND, Clipper.EndType.CLOSED_POLYGON);
        Paths expanded = new Paths();
        offsetter.execute(expanded, Math.abs(signedArea) / 2.0 * 1.6 / perimeter);
        ArrayList<Point> points = new ArrayList<>();
        for (Path contour : expanded) {
            for (de.lighti.clipper.Point.LongPoint point : contour) {
                points.add(new Point(point.getX(), point.getY()));
            }
        }
        return points.toArray(new Point[0]);
    }

    /**
     * Averages the probability map over the polygon's own pixels, not over its bounding rectangle.
     * The bounding rectangle is clamped to the map, the polygon is moved into that rectangle's
     * coordinates and filled into a mask, and Core.mean counts only masked pixels. Only the first
     * four points are used. Example: if half the covered pixels are 1.0 and the rest 0, the score
     * is 0.5, which just passes detect's threshold.
     */
    private static double boxScore(Mat probability, Point[] polygon) {
        double left = Double.MAX_VALUE;
        double right = 0;
        double top = Double.MAX_VALUE;
        double bottom = 0;
        for (Point point : polygon) {
            left = Math.min(left, point.x);
            right = Math.max(right, point.x);
            top = Math.min(top, point.y);
            bottom = Math.max(bottom, point.y);
        }
        int x0 = (int) clamp(Math.floor(left), 0, probability.cols() - 1);
        int x1 = (int) clamp(Math.ceil(right), 0, probability.cols() - 1);
        int y0 = (int) clamp(Math.floor(top), 0, probability.rows() - 1);
        int y1 = (int) clamp(Math.ceil(bottom), 0, probability.rows() - 1);
        Mat mask = Mat.zeros(y1 - y0 + 1, x1 - x0 + 1, CvType.CV_8UC1);
        Point[] local = new Point[4];
        for (int i = 0; i < 4; i++) {
            local[i] = new Point((int) (polygon[i].x - x0), (int) (polygon[i].y - y0));
        }
        MatOfPoint points = new MatOfPoint(local);
        Imgproc.fillPoly(mask, Collections.singletonList(points), new Scalar(1));
        Mat region = probability.submat(y0, y1 + 1, x0, x1 + 1);
        double value = Core.mean(region, mask).val[0];
        region.release();
        points.release();
        mask.release();
        return value;
    }

    /**
     * Returns boxes in image pixel coordinates, ordered for reading. Images whose shorter side is
     * under 736 are scaled up so that side reaches 736; larger ones are only rounded to multiples
     * of 32. Example: 500 rows by 1000 columns scales by 1.472 to 736 by 1472, both already
     * multiples of 32.
     */
    private List<Point[]> detect(Mat image) throws Exception {
        double scale = Math.min(image.rows(), image.cols()) < 736
                ? 736.0 / Math.min(image.rows(), image.cols()) : 1.0;
        int height = rounded32(image.rows() * scale);
        int width = rounded32(image.cols() * scale);
        // Inputs above four million pixels are refused before the model runs.
        if ((long) height * width > 4_000_000L) throw new IOException("Unsupported cover aspect ratio");
        float[] data = detectionInput(image, height, width);
        int rows;
        int cols;
        Mat probability;
        try (OrtSession.Result result = infer(det, data, 1, 3, height, width)) {
            OnnxTensor output = (OnnxTensor) result.get(0);
            long[] shape = output.getInfo().getShape();
            // The map is read as [batch, channel, rows, cols], and only the first batch and
            // channel are copied.
            rows = (int) shape[2];
            cols = (int) shape[3];
            float[] buffer = new float[rows * cols];
            output.getFloatBuffer().get(buffer);
            probability = new Mat(rows, cols, CvType.CV_32FC1);
            probability.put(0, 0, buffer);
        }
        Mat bitmap = new Mat();
        Mat kernel = Mat.ones(2, 2, CvType.CV_8UC1);
        Mat hierarchy = new Mat();
        // Pixels above probability 0.3 become 255, are converted to 8-bit for findContours, and a
        // 2x2 dilation joins neighbouring pixels into shared regions.
        Imgproc.threshold(probability, bitmap, 0.3, 255, Imgproc.THRESH_BINARY);
        bitmap.convertTo(bitmap, CvType.CV_8UC1);
        Imgproc.dilate(bitmap, bitmap, kernel);
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(bitmap, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
        List<Point[]> boxes = new ArrayList<>();
        try {
            // Only the first 1000 contours are examined.
            for (int i = 0; i < Math.min(contours.size(), 1000); i++) {
                MatOfPoint2f contour = new MatOfPoint2f(contours.get(i).toArray());
                Point[] box = miniBox(contour);
                contour.release();
                // A candidate is dropped if its shorter side is under 3 px or its mean probability
                // is under 0.5; after unclipping and refitting, the shorter side must reach 5 px.
                if (Math.min(distance(box[0], box[1]), distance(box[0], box[3])) < 3
                        || boxScore(probability, box) < 0.5) continue;
                Point[] expanded = unclip(box);
                if (expanded.length < 3) continue;
                MatOfPoint2f expandedContour = new MatOfPoint2f(expanded);
                box = miniBox(expandedContour);
                expandedContour.release();
                if (Math.min(distance(box[0], box[1]), distance(box[0], box[3])) < 5) continue;
                // Map from the probability map back to image coordinates
                for (Point point : box) {
                    // Divides by the map size and multiplies by the image size, undoing the resize
                    // done for the model. Example: with a 1472-column map and a 1000-column image,
                    // x = 736 maps to 500.
                    point.x = clamp(Math.rint(point.x / cols * image.cols()), 0, image.cols());
                    point.y = clamp(Math.rint(point.y / rows * image.rows()), 0, image.rows());
                }
                // Rounding can change which corner is which, so the corners are ordered again
                // before being truncated to the last valid pixel.
                box = order(box);
                for (Point point : box) {
                    point.x = (int) clamp(point.x, 0, image.cols() - 1);
                    point.y = (int) clamp(point.y, 0, image.rows() - 1);
                }
                if ((int) distance(box[0], box[1]) <= 3 || (int) distance(box[0], box[3]) <= 3) continue;
                boxes.add(box);
            }
        } finally {
            for (MatOfPoint contour : contours) contour.release();
            probability.release();
            bitmap.release();
            kernel.release();
            hierarchy.release();
        }
        // Top to bottom, then left to right among boxes whose tops lie within 10 px of each other
        boxes.sort(Comparator.comparingDouble((Point[] polygon) -> polygon[0].y));
        // Each box is compared only with the one before it, so a run such as tops at 100, 106 and
        // 112 forms one row even though its ends are 12 px apart.
        for (int start = 0, end = 1; end <= boxes.size(); end++) {
            if (end == boxes.size() || boxes.get(end)[0].y - boxes.get(end - 1)[0].y >= 10) {
                boxes.subList(start, end).sort(Comparator.comparingDouble(polygon -> polygon[0].x));
                start = end;
            }
        }
        return boxes;
    }

    /**
     * The output width is the longer of the top and bottom edges and the height the longer of the
     * left and right edges; the four corners are warped onto that rectangle, and pixels outside
     * the image are filled by repeating the border.
     */
    private static Mat crop(Mat image, Point[] polygon) {
        int width = (int) Math.max(distance(polygon[0], polygon[1]), distance(polygon[2], polygon[3]));
        int height = (int) Math.max(distance(polygon[0], polygon[3]), distance(polygon[1], polygon[2]));
        MatOfPoint2f source = new MatOfPoint2f(polygon);
        MatOfPoint2f target = new MatOfPoint2f(new Point(0, 0), new Point(width, 0),
                new Point(width, height), new Point(0, height));
        Mat transform = Geometry.getPerspectiveTransform(source, target);
        Mat output = new Mat();
        Imgproc.warpPerspective(image, output, transform, new Size(width, height),
                Imgproc.INTER_CUBIC, Core.BORDER_REPLICATE, new Scalar(0));
        source.release();
        target.release();
        transform.release();
        // Tall crops are treated as vertical text
        if (height / (double) width >= 1.5) Core.rotate(output, output, Core.ROTATE_90_COUNTERCLOCKWISE);
        return output;
    }

    /**
     * Returns crop indices sorted by width-to-height ratio, ascending, so each batch of six holds
     * crops of nearby shapes; recognizeCrops sizes each batch by its widest member.
     */
    private static Integer[] widthOrder(List<Mat> crops) {
        Integer[] order = new Integer[crops.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        java.util.Arrays.sort(order, Comparator.comparingDouble(index ->
                (double) crops.get(index).cols() / crops.get(index).rows()));
        return order;
    }

    // Turns crops the classifier judges upside down
    private void classify(List<Mat> crops) throws Exception {
        Integer[] order = widthOrder(crops);
        // Each batch of up to six crops is squeezed or padded to 48 by 192 pixels.
        for (int first = 0; first < order.length; first += 6) {
            int count = Math.min(6, order.length - first);
            List<Mat> batch = new ArrayList<>();
            // The batch list holds the same Mat objects as crops, so rotating an entry here turns
            // the crop that recognizeCrops will read.
            for (int i = 0; i < count; i++) batch.add(crops.get(order[first + i]));
            try (OrtSession.Result result = infer(cls, batch(batch, 48, 192), count, 3, 48, 192)) {
                FloatBuffer scores = ((OnnxTensor) result.get(0)).getFloatBuffer();
                for (int i = 0; i < count; i++) {
                    // The scores are read two per crop, in batch order; a crop is turned only when
                    // the second score is higher than the first and above 0.9.
                    float first02 = scores.get();
                    float rotated = scores.get();
                    if (rotated > first02 && rotated > 0.9f) Core.rotate(batch.get(i), batch.get(i), Core.ROTATE_180);
                }
            }
        }
    }

    /**
     * Results are stored at each crop's original index, so texts[i] pairs with crops[i] and with
     * the detected box i. A batch is at least 320 px wide and widens to fit its widest crop at
     * height 48. Example: a 400x40 crop has ratio 10 and widens its batch to 480 px.
     */
    private CtcDecode.Text[] recognizeCrops(List<Mat> crops) throws Exception {
        Integer[] order = widthOrder(crops);
        CtcDecode.Text[] texts = new CtcDecode.Text[crops.size()];
        for (int first = 0; first < order.length; first += 6) {
            int count = Math.min(6, order.length - first);
            List<Mat> batch = new ArrayList<>();
            double maximumRatio = 320.0 / 48.0;
            for (int i = 0; i < count; i++) {
                Mat crop = crops.get(order[first + i]);
                batch.add(crop);
                maximumRatio = Math.max(maximumRatio, crop.cols() / (double) crop.rows());
            }
            int width = (int) (48 * maximumRatio);
            // Batches wider than 4096 px, that is, a crop wider than about 85 times its height,
            // are refused.
            if (width > 4096) throw new IOException("Unsupported text aspect ratio");
            try (OrtSession.Result result = infer(rec, batch(batch, 48, width), count, 3, 48, width)) {
                OnnxTensor output = (OnnxTensor) result.get(0);
                long[] shape = output.getInfo().getShape();
                FloatBuffer buffer = output.getFloatBuffer();
                for (int i = 0; i < count; i++) {
                    // Each crop's text is decoded in turn from the same output buffer, using
                    // shape[1] as the time-step count and shape[2] as the class count.
                    texts[order[first + i]] = CtcDecode.decode(buffer, (int) shape[1], (int) shape[2], alphabet);
                }
            }
        }
        return texts;
    }

    /**
     * Reading only the header first gives the size without decoding pixels, and the sample factor
     * doubles until the longer side fits in 2048. Example: 5000 by 3000 gives factor 4 and so 1250
     * by 750.
     */
    public List<CoverTextLine> recognize(File file) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(file.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Unreadable cover");
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2;
        // OpenCV's reader is tried only when no downsampling is needed, and returns channels in
        // BGR order.
        Mat bgr = sample == 1 ? Imgcodecs.imread(file.getPath(), Imgcodecs.IMREAD_COLOR) : new Mat();
        // Large or OpenCV-unreadable images are decoded, downsampled, through BitmapFactory
        if (bgr.empty()) {
            bgr.release();
            bounds.inJustDecodeBounds = false;
            bounds.inSampleSize = sample;
            bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(file.getPath(), bounds);
            if (bitmap == null) throw new IOException("Unreadable cover");
            try {
                bgr = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC3);
                int[] rgba = new int[bitmap.getWidth()];
                byte[] row = new byte[rgba.length * 3];
                for (int y = 0; y < bitmap.getHeight(); y++) {
                    // Each ARGB pixel keeps blue in its low byte, then green, then red, so writing
                    // those three bytes in that order gives BGR rows; alpha is dropped.
                    bitmap.getPixels(rgba, 0, rgba.length, 0, y, rgba.length, 1);
                    for (int x = 0; x < rgba.length; x++) {
                        row[x * 3] = (byte) (rgba[x] & 255);
                        row[x * 3 + 1] = (byte) ((rgba[x] >> 8) & 255);
                        row[x * 3 + 2] = (byte) ((rgba[x] >> 16) & 255);
                    }
                    bgr.put(y, 0, row);
                }
            } finally {
                bitmap.recycle();
            }
        }
        int originalRows = bgr.rows();
        int originalColumns = bgr.cols();
        List<Mat> crops = new ArrayList<>();
        try {
            // A longer side above 2000 is scaled down to 2000; otherwise a shorter side under 30
            // is scaled up to 30. Both sides are then rounded to multiples of 32, and scaleX and
            // scaleY convert back. Example: 2048 by 1536 scales to 2000 by 1500 and rounds to 1984
            // by 1504, so scaleX is 2048/1984.
            double scale = Math.max(originalRows, originalColumns) > 2000
                    ? 2000.0 / Math.max(originalRows, originalColumns)
                    : Math.min(originalRows, originalColumns) < 30
                    ? 30.0 / Math.min(originalRows, originalColumns) : 1.0;
            double scaleX = 1;
            double scaleY = 1;
            if (scale != 1) {
                int height = rounded32(originalRows * scale);
                int width = rounded32(originalColumns * scale);
                Imgproc.resize(bgr, bgr, new Size(width, height));
                scaleX = originalColumns / (double) width;
                scaleY = originalRows / (double) height;
            }
            // Short or very wide images get black bands above and below
            int pad = 0;
            if (bgr.rows() <= 30 || bgr.cols() / (double) bgr.rows() > 8) {
                // Example: 100 rows by 1000 columns has ratio 10, so pad = |max(125, 30) * 2 -
                // 100| / 2 = 75, giving 250 rows and ratio 4. This pad is subtracted again when
                // boxes are mapped back.
                pad = Math.abs(Math.max(bgr.cols() / 8, 30) * 2 - bgr.rows()) / 2;
                Core.copyMakeBorder(bgr, bgr, pad, pad, 0, 0, Core.BORDER_CONSTANT, new Scalar(0));
            }
            List<Point[]> boxes = detect(bgr);
            // More than 64 regions makes the whole call fail instead of returning a partial
            // result.
            if (boxes.size() > 64) throw new IOException("Too many text regions");
            for (Point[] box : boxes) crops.add(crop(bgr, box));
            classify(crops);
            CtcDecode.Text[] texts = recognizeCrops(crops);
            List<CoverTextLine> lines = new ArrayList<>();
            for (int i = 0; i < texts.length; i++) {
                // Only lines with non-blank text of at most 160 characters and score of at least
                // 0.5 are kept. Each kept box's corners are shifted up by the pad, scaled back to
                // the decoded image's size and clamped to it, and their extremes give the
                // rectangle.
                if (!texts[i].text.trim().isEmpty() && texts[i].text.length() <= 160
                        && texts[i].score >= 0.5) {
                    double left = originalColumns;
                    double top = originalRows;
                    double right = 0;
                    double bottom = 0;
                    for (Point point : boxes.get(i)) {
                        double x = clamp(point.x * scaleX, 0, originalColumns);
                        double y = clamp((point.y - pad) * scaleY, 0, originalRows);
                        left = Math.min(left, x);
                        top = Math.min(top, y);
                        right = Math.max(right, x);
                        bottom = Math.max(bottom, y);
                    }
                    lines.add(new CoverTextLine(texts[i].text, texts[i].score, left, top, right, bottom));
                }
            }
            return lines;
        } finally {
            // Runs on success and on failure, releasing the image and any crops already made.
            bgr.release();
            for (Mat crop : crops) crop.release();
        }
    }

    /**
     * The nested finally blocks make sure each session's close is attempted even if an earlier one
     * throws, closing them in reverse order of loading.
     */
    @Override public void close() throws OrtException {
        try {
            rec.close();
        } finally {
            try {
                cls.close();
            } finally {
                det.close();
            }
        }
    }
}
