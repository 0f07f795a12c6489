package com.cynovan.service.reporting.chart;

import com.jrefinery.data.DefaultXYDataset;
import com.jrefinery.data.XYDataset;
import com.cynovan.net.util.ByteArrayDataSource;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.TimeZone;

import javax.activation.DataHandler;
import javax.imageio.ImageIO;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MakeChart
{
	/**
	 * Main
	 */
	public static void main(String[] args)
	{
		// Get the chart
		byte[] chartData = getChart();

		// Send the chart
		sendChart(chartData);
	}

	/**
	 * Send the chart through mail
	 */
	public static void sendChart(byte[] chartData)
	{
		// Set up the mail properties with the smtp host
		Properties props = new Properties();
		props.put("mail.smtp.host","mail.company.example");

		// getDefaultInstance returns one Session shared by the whole JVM, so properties passed on
		// later calls are ignored once the first session exists.
		Session session = Session.getDefaultInstance(props, null);
		try
		{
			// Set up the address and message
			InternetAddress[] address = {new InternetAddress("reports@company.example")};
			InternetAddress from = new InternetAddress("charts@company.example");
			Message msg = new MimeMessage(session);
			msg.setFrom(from);
			msg.setRecipients(Message.RecipientType.TO, address);
			msg.setSubject("Daily Report with Charts");
			msg.setSentDate(new Date());

			// Set up the alternative text to say 'your mail system does not support HTML'
			BodyPart plainBodyPart = new MimeBodyPart();
			// This text is built but never added to the multipart below.
			String plainText = "Hello Customer - your mail doesn't understand HTML";
			plainBodyPart.setContent(plainText, "text/plain");

			// Set up the HTML
			BodyPart htmlBodyPart = new MimeBodyPart();
			String htmlText = "<H1>Hello Customer</H1><br><br><img src=\"cid:chart1\"> <br><br>";
			htmlBodyPart.setContent(htmlText, "text/html");

			// Use MIME type of 'related' so that the "cid:" links in the HTML work
			MimeMultipart multipart = new MimeMultipart("related");
			// The HTML goes in first so that it becomes the root part of the "related" multipart.
			multipart.addBodyPart(htmlBodyPart);

			// Set up the chart
			BodyPart chart1Part = new MimeBodyPart();
			// The bytes are labelled image/jpeg, so chartData must hold JPEG-encoded data.
			ByteArrayDataSource bads = new ByteArrayDataSource(chartData,"image/jpeg");
			chart1Part.setDataHandler(new DataHandler(bads));
			// This value, in angle brackets, must match the "cid:chart1" reference in the HTML
			// above, or the image will not show inline.
			chart1Part.setHeader("Content-ID","<chart1>");
			multipart.addBodyPart(chart1Part);

			// Stuff it all together
			msg.setContent(multipart);

			// Send the message
			Transport.send(msg);

		}
		catch (Exception e)
		{
				// Every failure, from a bad address to a failed send, is only printed, and the
				// caller cannot tell that the mail did not go out.
				e.printStackTrace();
		}
	}

	/**
	 * Make the chart
	 */
	public static byte[] getChart()
	{
		// Start with empty data
		byte[] result = null;

		// Draw the sample data as a report chart and encode it as JPEG
		WPChart chart = WPChart.createReportChart(createTestXYDataSource(),TimeZone.getDefault());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			ImageIO.write(draw(chart,600,400),"jpeg",out);
			result = out.toByteArray();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Draw the specified chart
	 * @param chart the chart
	 * @param w the width
	 * @param h the height
	 * @return the image
	 */
	protected static BufferedImage draw(WPChart chart,int w,int h)
		{
		// TYPE_INT_RGB has no alpha channel, so any transparent areas of the chart come out
		// opaque.
		BufferedImage img = new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = img.createGraphics();
		// The chart fills the whole w by h image, starting at the origin.
		chart.draw(g2,new Rectangle2D.Double(0,0,w,h),null);
		// This releases the graphics context, which is needed once drawing is done; the pixels
		// stay in img.
		g2.dispose();
		return img;
	}

	/**
	 * The month argument is zero-based, as in GregorianCalendar, so 9 means the tenth month. The
	 * time is taken in the default time zone.
	 */
	private static Date createDateTime(int y,int mo,int d,int h,int mi)
	{
		// Build the date
		GregorianCalendar cal = new GregorianCalendar(y,mo,d,h,mi);
		return cal.getTime();
	}

	/**
	 * The month is zero-based here too, and the time is midnight in the default time zone.
	 */
	private static Date createDate(int y,int mo,int d)
	{
		// Build the date
		GregorianCalendar cal = new GregorianCalendar(y,mo,d);
		return cal.getTime();
	}

	/**
	 * Creates a sample dataset.
	 * @return Dataset
	 */
	public static XYDataset createTestXYDataSource()
	{
		// There are three series of twelve {Date, Double} pairs, spaced five minutes apart. The
		// order of the series must match the name array below.
		Object[][][] data = new Object[][][]
				{
					{
						{createDateTime(2001,9,18,0, 0),new Double(2.06)},
						{createDateTime(2001,9,18,0, 5),new Double(1.82)},
						{createDateTime(2001,9,18,0,10),new Double(2.1)},
						{createDateTime(2001,9,18,0,15),new Double(1.89)},
						{createDateTime(2001,9,18,0,20),new Double(1.84)},
						{createDateTime(2001,9,18,0,25),new Double(1.87)},
						{createDateTime(2001,9,18,0,30),new Double(1.84)},
						{createDateTime(2001,9,18,0,35),new Double(2.18)},
						{createDateTime(2001,9,18,0,40),new Double(1.82)},
						{createDateTime(2001,9,18,0,45),new Double(1.9)},
						{createDateTime(2001,9,18,0,50),new Double(1.8)},
						{createDateTime(2001,9,18,0,55),new Double(1.83)},
					},
					{
						{createDateTime(2001,9,18,0, 0),new Double(0.15)},
						{createDateTime(2001,9,18,0, 5),new Double(0.02)},
						{createDateTime(2001,9,18,0,10),new Double(0.02)},
						{createDateTime(2001,9,18,0,15),new Double(0.09)},
						{createDateTime(2001,9,18,0,20),new Double(0.02)},
						{createDateTime(2001,9,18,0,25),new Double(0.02)},
						{createDateTime(2001,9,18,0,30),new Double(0.02)},
						{createDateTime(2001,9,18,0,35),new Double(0.13)},
						{createDateTime(2001,9,18,0,40),new Double(0.02)},
						{createDateTime(2001,9,18,0,45),new Double(0.02)},
						{createDateTime(2001,9,18,0,50),new Double(0.02)},
						{createDateTime(2001,9,18,0,55),new Double(0.04)},
					},
					{
						{createDateTime(2001,9,18,0, 0),new Double(10.0)},
						{createDateTime(2001,9,18,0, 5),new Double(10.0)},
						{createDateTime(2001,9,18,0,10),new Double(10.0)},
						{createDateTime(2001,9,18,0,15),new Double(10.0)},
						{createDateTime(2001,9,18,0,20),new Double(10.0)},
						{createDateTime(2001,9,18,0,25),new Double(10.0)},
						{createDateTime(2001,9,18,0,30),new Double(10.0)},
						{createDateTime(2001,9,18,0,35),new Double(10.0)},
						{createDateTime(2001,9,18,0,40),new Double(10.0)},
						{createDateTime(2001,9,18,0,45),new Double(10.0)},
						{createDateTime(2001,9,18,0,50),new Double(10.0)},
						{createDateTime(2001,9,18,0,55),new Double(10.0)},
					},
				};
		// The first name goes with data[0], the second with data[1], and so on.
		return new DefaultXYDataset(new String[] {"Download Time","First Byte","Threshold"}, data);
	}
}
