package stubs;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamDevice;
import com.github.sarxos.webcam.WebcamDriver;

import fr.pelneno.DemonMain;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * STAND-IN for the webcam driver (no camera can be had here): one webcam whose frames are read
 * from the image file that the system property webcam.image names. main() sets it as the
 * webcam-capture driver and starts the daemon with the same arguments:
 *
 *     java -Dwebcam.image=qrcode.png -cp ... stubs.ImageWebcam -nosplash
 */
public class ImageWebcam implements WebcamDriver, WebcamDevice {

    private boolean open = false;

    public static void main(String[] args) {
        Webcam.setDriver(new ImageWebcam());
        DemonMain.main(args);
    }

    @Override
    public List<WebcamDevice> getDevices() {
        return List.of(this);
    }

    @Override
    public boolean isThreadSafe() {
        return true;
    }

    @Override
    public String getName() {
        return "Image " + System.getProperty("webcam.image");
    }

    @Override
    public Dimension[] getResolutions() {
        return new Dimension[] { getResolution() };
    }

    @Override
    public Dimension getResolution() {
        BufferedImage image = getImage();
        return image == null ? new Dimension(640, 480) : new Dimension(image.getWidth(), image.getHeight());
    }

    @Override
    public void setResolution(Dimension resolution) {
    }

    @Override
    public BufferedImage getImage() {
        try {
            return ImageIO.read(new File(System.getProperty("webcam.image")));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void open() {
        open = true;
    }

    @Override
    public void close() {
        open = false;
    }

    @Override
    public void dispose() {
        open = false;
    }

    @Override
    public boolean isOpen() {
        return open;
    }
}
