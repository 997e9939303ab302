/*
 * Checks two image helpers on small, hand-built inputs. One turns NV21 frames by 90, 180 and 270
 * degrees, where luma is rotated per pixel and chroma per V/U pair. The other reads a JPEG's EXIF
 * orientation as degrees.
 */
package com.xiaomi.finance.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.ExifInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void rotatesNv21Frame() {
        // 4x4 luma 0..15, then 2x2 V/U pairs p0 p1 / p2 p3
        byte[] frame = new byte[24];
        for (int i = 0; i < 16; i++) {
            frame[i] = (byte) i;
        }
        for (int i = 0; i < 8; i++) {
            frame[16 + i] = (byte) (100 + i);
        }
        // Turning 90 degrees makes each output row a source column read bottom to top, so column 0
        // (0,4,8,12) gives 12,8,4,0. Chroma pairs p0=(100,101), p1, p2=(104,105), p3 go from p0 p1
        // / p2 p3 to p2 p0 / p3 p1, and each pair keeps its V/U byte order.
        byte[] turned = ImageUtils.rotate(frame, 4, 4, 90);
        assertArrayEquals(new byte[]{12, 8, 4, 0, 13, 9, 5, 1, 14, 10, 6, 2, 15, 11, 7, 3,
                104, 105, 100, 101, 106, 107, 102, 103}, turned);
        // Turning 270 degrees undoes 90, and two 180-degree turns give back the frame.
        assertArrayEquals(frame, ImageUtils.rotate(turned, 4, 4, 270));
        assertArrayEquals(frame, ImageUtils.rotate(ImageUtils.rotate(frame, 4, 4, 180), 4, 4, 180));

        // a 4x2 frame turned 90 is 2 wide and 4 high
        byte[] wide = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13};
        // The luma rows 0 1 2 3 / 4 5 6 7 become four rows of two: 4 0 / 5 1 / 6 2 / 7 3. The
        // chroma is one row of two pairs, (10,11) and (12,13), which becomes one column with the
        // same byte order.
        assertArrayEquals(new byte[]{4, 0, 5, 1, 6, 2, 7, 3, 10, 11, 12, 13}, ImageUtils.rotate(wide, 4, 2, 90));
    }

    @Test
    public void readsExifDegree() throws Exception {
        File photo = mFolder.newFile("photo.jpg");
        // A blank 8x8 JPEG with no orientation tag reads as 0 degrees.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        assertEquals(0, ImageUtils.parseImageDegree(photo.getPath()));

        // Each pair holds an orientation tag and the degrees expected for it. A horizontal flip is
        // a mirror, not a turn, so it maps to 0.
        int[][] cases = {{ExifInterface.ORIENTATION_ROTATE_90, 90}, {ExifInterface.ORIENTATION_ROTATE_180, 180},
                {ExifInterface.ORIENTATION_ROTATE_270, 270}, {ExifInterface.ORIENTATION_FLIP_HORIZONTAL, 0}};
        for (int[] c : cases) {
            ExifInterface exif = new ExifInterface(photo.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(c[0]));
            exif.saveAttributes();
            assertEquals(c[1], ImageUtils.parseImageDegree(photo.getPath()));
        }
        // A file that does not exist gives 0 rather than an exception.
        assertEquals(0, ImageUtils.parseImageDegree(new File(mFolder.getRoot(), "missing.jpg").getPath()));
    }
}
