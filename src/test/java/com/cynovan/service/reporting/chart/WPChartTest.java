/*
 * Checks chart rendering and the chart mail. The decode helper reads the JPEG bytes and rejects a
 * one-colour image, then hands the image back for its size to be checked. The mail test starts
 * GreenMail on a loopback address and points the JVM's default mail session at it. It then checks
 * that the image part carries the Content-ID the HTML names.
 */
package com.cynovan.service.reporting.chart;

import static org.junit.Assert.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.jrefinery.chart.ChartUtilities;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.mail.Session;
import javax.mail.internet.MimeMultipart;

import org.junit.Test;

public class WPChartTest
{
  /**
   * Samples every third pixel in both directions. Requiring more than one colour fails a blank or
   * single-colour image.
   */
  static BufferedImage decode(byte[] jpeg) throws Exception
  {
    BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg));
    Set colours = new HashSet();
    for (int x = 0; x < img.getWidth(); x += 3)
      for (int y = 0; y < img.getHeight(); y += 3)
        colours.add(new Integer(img.getRGB(x, y)));
    assertTrue(colours.size() > 1);
    return img;
  }

  @Test
  public void sampleChartIsJpegOfAskedSize() throws Exception
  {
    // A fixed UTC zone keeps the chart independent of the machine's default time zone.
    WPChart chart = WPChart.createReportChart(MakeChart.createTestXYDataSource(), TimeZone.getTimeZone("UTC"));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ChartUtilities.writeChartAsJPEG(out, chart, 320, 180);
    BufferedImage img = decode(out.toByteArray());
    assertEquals(320, img.getWidth());
    assertEquals(180, img.getHeight());
  }

  @Test
  public void makeChartGivesJpeg() throws Exception
  {
    // getChart is checked only for a decodable, non-blank JPEG that is 600 pixels wide.
    assertEquals(600, decode(MakeChart.getChart()).getWidth());
  }

  /** The chart mail's image part carries the Content-ID that the HTML's "cid:chart1" names. */
  @Test
  public void chartMailNamesItsInlineImage() throws Exception
  {
    // the JVM's default mail session, which sendChart takes up, points at a server on this machine
    Properties props = Session.getDefaultInstance(new Properties(), null).getProperties();
    props.put("mail.smtp.host", "127.0.0.10");
    GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.10", ServerSetup.PROTOCOL_SMTP));
    smtp.start();
    try {
      MakeChart.sendChart(MakeChart.getChart());
      MimeMultipart parts = (MimeMultipart) smtp.getReceivedMessages()[0].getContent();
      // Part 1 is the image, and its Content-ID must read <chart1> to match the cid:chart1
      // reference.
      assertEquals("<chart1>", parts.getBodyPart(1).getHeader("Content-ID")[0]);
    } finally {
      smtp.stop();
      // Removes the host so later users of the default session are not sent to this address.
      props.remove("mail.smtp.host");
    }
  }
}
