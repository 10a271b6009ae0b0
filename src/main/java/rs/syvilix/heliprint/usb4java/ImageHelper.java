package rs.syvilix.heliprint.usb4java;

import java.io.IOException;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.image.Bitonal;
import com.github.anastaciocintra.escpos.image.CoffeeImage;
import com.github.anastaciocintra.escpos.image.EscPosImage;
import com.github.anastaciocintra.escpos.image.ImageWrapperInterface;

public class ImageHelper {
    /**
     * Writes the image through the given wrapper, turned bitonal by the given algorithm.
     */
    public void write(EscPos escPos, CoffeeImage image, ImageWrapperInterface<?> imageWrapper, Bitonal bitonal) throws IOException {
        escPos.write(imageWrapper, new EscPosImage(image, bitonal));
    }
}
