package com.cynovan.service.mail;

import com.cynovan.net.util.ByteArrayDataSource;
import com.cynovan.util.WPProperties;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.URLDataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.ConnectionAdapter;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.TransportAdapter;
import javax.mail.event.TransportEvent;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Category;

/** Send an eMail.
 * Create an instance (optionally passing the mail server(s) to use) and call
 * one of the send methods.
 */
public class SendEMail
{


  /**
   * Pairs an image URL with the resource id used as its Content-ID when sendHTML embeds it in the
   * message.
   */
  class ChartUrlData
  {
    public String url;
    public int resourceid;
    public ChartUrlData(String sUrl, int iResId)
    {
      url = sUrl;
      resourceid = iResId;
    }
  }

  /**
   * All instances log to the shared "EMAIL" category; debug output carries the per-step timings.
   */
  protected final static Category m_logCAT = Category.getInstance("EMAIL");
  String[] m_mailServers = null;
  protected Vector m_MimeBodyParts = new Vector();

  /**************************************************************************/

  ConnectionAdapter m_connectionListener =
      new ConnectionAdapter()
  {
    public void opened(ConnectionEvent e)
    {
    }

    public void disconnected(ConnectionEvent e)
    {
    }

    public void closed(ConnectionEvent e)
    {
    }
  };

  TransportAdapter m_transportListener =
      new TransportAdapter()
  {
    public void messageDelivered(TransportEvent e)
    {
    }

    public void messageNotDelivered(TransportEvent e)
    {
    }

    public void messagePartiallyDelivered(TransportEvent e)
    {
    }
  };

  /**************************************************************************/

  /** Default constructor.
   * Gets the mail server to use from the CynoVan default properties file (WPProperties)
   */
  public SendEMail()
  {
    // Falls back to "smtp.localhost.com" when the CynoVan properties define no MailServer
    // entry.
    this(WPProperties.getInstance().getProperty(null, "MailServer", "smtp.localhost.com"));
  }


  /** Constructor.
   * Sets up the mail server(s) to use.
   * @param server The address of the mail server; several may be separated by whitespace, ',' or ';'.
   */
  public SendEMail(String server)
  {
    // Each single whitespace, ',' or ';' splits, so adjacent separators give empty entries: "a, b"
    // becomes {"a", "", "b"}. A null server falls back to the same default host as the no-argument
    // constructor.
    this(( (server == null) ? new String[]
         {
         "smtp.localhost.com"}
         : server.split("[\\s,;]")));
  }


  /** Constructor.
   * Sets up the mail servers to use.
   * @param servers The address of the mail servers.
   */
  public SendEMail(String[] servers)
  {
    // Save the mail servers
    m_mailServers = new String[servers.length];
    // Copied so later changes to the caller's array do not alter the servers this instance tries.
    System.arraycopy(servers, 0, m_mailServers, 0, servers.length);

    // Display the mail servers
    StringBuffer buf = new StringBuffer("Using mail servers:");
    for (int i = 0; i < m_mailServers.length; i++)
      buf.append(" ").append(m_mailServers[i]);
    m_logCAT.debug(buf);
  }

  /**
   * Queued images are read only by sendHTML. They stay queued until a send succeeds, so failed
   * sends keep them for the next call.
   */
  public boolean addBodyPart(String imageUrl, int resourceid) throws
      MalformedURLException, MessagingException
  {
    ChartUrlData cd = new ChartUrlData(imageUrl, resourceid);
    // Order of addition is the order the parts appear after the HTML body.
    m_MimeBodyParts.add(cd);
    return true;
  }

  /**************************************************************************/

  /** Send an eMail.
   * @param fromName  Name of the 'from' user
   * @param fromAddr  Email of the 'from' user
   * @param server The address of the mail server (may be null => default used)
   */
  public boolean send(String fromName, String fromAddr, String toAddr,
                      String subject, String messageContent,
                      String server) throws
      IOException,
      AddressException,
      MessagingException
  {
    // A null server passes null on, and the full send then uses this instance's servers.
    return send(fromName, fromAddr, new String[]
                {
                toAddr}, null, null, subject, messageContent, "text/plain",
                null, ( (server == null) ? null : server.split("[\\s,;]")));
  }


  /** Send an eMail.
   * @param fromName  Name of the 'from' user
   * @param fromAddr  Email of the 'from' user
   */
  public boolean send(String fromName, String fromAddr, String toAddr,
                      String subject, String messageContent) throws
      IOException,
      AddressException,
      MessagingException
  {
    return send(fromName, fromAddr, new String[]
                {
                toAddr}, null, null, subject, messageContent, "text/plain",
                null);
  }


  /** Send an eMail.
   * @param fromName  Name of the 'from' user
   * @param fromAddr  Email of the 'from' user
   */
  public boolean send(String fromName, String fromAddr, String[] toAddrs,
                      String subject, String messageContent) throws
      IOException,
      AddressException,
      MessagingException
  {
    return send(fromName, fromAddr, toAddrs, null, null, subject,
                messageContent, "text/plain", null);
  }


  /** Send an eMail.
   * @param fromName  Name of the 'from' user
   * @param fromAddr  Email of the 'from' user
   */
  public boolean sendEmbeddedHTML(String fromName, String fromAddr,
                                  String toAddr,
                                  String subject, String messageContent) throws
      IOException,
      AddressException,
      MessagingException
  {
    // Uses the instance's servers and whatever images addBodyPart has queued.
    return sendHTML(fromName, fromAddr, new String[]
                    {
                    toAddr}, null, null, subject, messageContent, null);
  }

  public boolean sendEmbeddedHTML(String fromName, String fromAddr,
                                  String toAddr, String[] toBccAddr,
                                  String subject, String messageContent) throws
      IOException,
      AddressException,
      MessagingException
  {
    return sendHTML(fromName, fromAddr, new String[]
                    {
                    toAddr}, null, toBccAddr, subject, messageContent, null);
  }


  /** Send an eMail.
   * @param fromName  Name of the 'from' user
   * @param fromAddr  Email of the 'from' user
   */
  public boolean send(String fromName, String fromAddr, String toAddr,
                      String[] toBccAddr,
                      String subject, String messageContent,
                      String attachmentPath) throws
      IOException,
      AddressException,
      MessagingException
  {
    return send(fromName, fromAddr, new String[]
                {
                toAddr}, null, toBccAddr, subject, messageContent,
                "text/plain",
                attachmentPath);
  }


  /** Send an eMail.
   * @param fromName  Name of the 'from' user
   * @param fromAddr  Email of the 'from' user
   */
  public boolean send(String fromName, String fromAddr, String[] toAddrs,
                      String[] ccAddrs, String[] bccAddrs,
                      String subject, String messageContent,
                      String contentMIMEType,
                      String attachmentPath) throws
      IOException,
      AddressException,
      MessagingException
  {
    // Passing the instance's servers here means none of the shorter overloads can choose a server.
    return send(fromName, fromAddr, toAddrs, ccAddrs, bccAddrs, subject,
                messageContent, contentMIMEType, attachmentPath,
                m_mailServers);
  }


  /** Send an eMail.
   * @param fromName  Name of the 'from' user
   * @param fromAddr  Email of the 'from' user
   * @return returns true if the mail sent
   */
  public boolean send(String fromName, String fromAddr, String[] toAddrs,
                      String[] ccAddrs, String[] bccAddrs,
                      String subject, String messageContent,
                      String contentMIMEType,
                      String attachmentPath, String[] mailServers) throws
      IOException,
      AddressException,
      MessagingException
  {
    // done stops the failover loop after the first server that delivers.
    boolean done = false;
    Exception except = null;

    // Setup
    Properties properties = new Properties();
    // Gives the session a default sender address alongside the From header set below.
    properties.put("mail.from", fromAddr);
    // The session keeps this Properties object, so the host put into it on each pass is the one
    // the transport connects to.
    Session session = Session.getInstance(properties, null);
    MimeMessage message = new MimeMessage(session);

    // Debugging and Timing variables
    long start = displayTimingMessage("Sending email (" + subject + ").",
                                      System.currentTimeMillis());

    // Use default mail servers?
    if (mailServers == null)
      mailServers = m_mailServers;

    // Keep attempting to send the message until it is sent or no more mail servers
    for (int i = 0; (i < mailServers.length) && (!done); i++)
    {
      // Each pass rebuilds the whole message so a retry on the next server starts from the same
      // content.
      try
      {
        // A MessagingException from any step below, including a missing attachment, moves on to
        // the next server. Other exceptions, such as AddressException subclasses' parents or an
        // empty toAddrs, leave the method at once.
        Transport transport = null;

        // Set up the connection
        properties.put("mail.smtp.host", mailServers[i]);
        message.setFrom(new InternetAddress(fromAddr));

        InternetAddress[] address = new InternetAddress[toAddrs.length];
        for (int j = 0; j < toAddrs.length; j++)
          address[j] = new InternetAddress(toAddrs[j]);
        message.setRecipients(Message.RecipientType.TO, address);

        // Set the CC
        if ( (ccAddrs != null) && (ccAddrs.length > 0))
        {
          Address[] cc_address = new InternetAddress[ccAddrs.length];
          for (int j = 0; j < ccAddrs.length; j++)
            cc_address[j] = new InternetAddress(ccAddrs[j]);
          message.setRecipients(Message.RecipientType.CC, cc_address);
        }

        // Set the BCC
        if ( (bccAddrs != null) && (bccAddrs.length > 0))
        {
          Address[] bcc_address = new InternetAddress[bccAddrs.length];
          for (int j = 0; j < bccAddrs.length; j++)
            bcc_address[j] = new InternetAddress(bccAddrs[j]);
          message.setRecipients(Message.RecipientType.BCC, bcc_address);
        }


        message.setSentDate(new Date());
        message.setSubject(subject);

        // Setup for multipart content
        Multipart mp = new MimeMultipart();

        // Create the MimeBodyPart to hold the mail message
        start = displayTimingMessage("Getting MimeBodyPart 1", start);
        MimeBodyPart mbp1 = new MimeBodyPart();
        // The body carries the caller's MIME type, "text/plain" from every shorter overload.
        mbp1.setDataHandler(new DataHandler(new ByteArrayDataSource(messageContent,
          contentMIMEType)));
        mp.addBodyPart(mbp1);

        start = displayTimingMessage("Completed MimeBodyPart 1", start);

        // Create the MimeBodyPart to hold the attachment, if needed
        if (attachmentPath != null)
        {
          // Make sure the file to attach exists.
          File f = new File(attachmentPath);
          // Thrown inside the try, so every server is tried and fails the same way before this is
          // rethrown.
          if (!f.exists())
            throw new MessagingException("Attachment not found: " +
                                         attachmentPath);

          start = displayTimingMessage("Getting MimeBodyPart 2", start);
          // Create the attachment link
          MimeBodyPart mbp2 = new MimeBodyPart();
          FileDataSource fds = new FileDataSource(attachmentPath);
          mbp2.setDataHandler(new DataHandler(fds));
          mbp2.setFileName(fds.getName());
          // Add the attachment to the message
          mp.addBodyPart(mbp2);

          start = displayTimingMessage("Completed MimeBodyPart 2", start);
        }

        message.setContent(mp);

        // The transport protocol is picked from the first TO address; an empty toAddrs fails here
        // with an index error that is not caught.
        transport = session.getTransport(address[0]);
        start = displayTimingMessage("Transport", start);

        // Add listeners
        transport.addConnectionListener(m_connectionListener);
        transport.addTransportListener(m_transportListener);

        // Connect to SMPT server and send mail
        transport.connect();
        start = displayTimingMessage("Connected to SMTP server", start);

        // getAllRecipients merges TO, CC and BCC, so BCC addresses are delivered without appearing
        // in the sent headers.
        transport.sendMessage(message, message.getAllRecipients());
        start = displayTimingMessage("Message sent", start);

        // Remove listeners
        transport.removeConnectionListener(m_connectionListener);
        transport.removeTransportListener(m_transportListener);

        // Only reached on success; a failure after connect leaves this transport unclosed.
        transport.close();
        done = true;

        // Clears the error of an earlier failed server, so success on a later one ends without an
        // exception.
        except = null;
      } catch (MessagingException me)
      {
        except = me;
        m_logCAT.error("Exception sending email using '" + mailServers[i] +
                       "' as mail server: " + me.getMessage());

        StringBuffer buf = new StringBuffer();
        // Headers set before the failure are logged with the body to show what was being sent.
        Enumeration headers = message.getAllHeaderLines();
        while (headers.hasMoreElements())
          buf.append(headers.nextElement()).append("\n");
        buf.append("\n");
        buf.append(messageContent).append("\n");
        m_logCAT.error("Message: " + buf);
      }
    }

    // Clean up
    properties.clear();
    properties = null;
    session = null;

    // Throw the last exception caught
    if (except != null)
      throw (MessagingException) except;

    // Reached only after a successful send; the queued images are dropped so they are not attached
    // to the next message.
    m_MimeBodyParts = new Vector();
    // Never returns false; failure is reported only by the exception above.
    return true; // Successful
  }

  /**
   * Logs the time since start and returns the new start. With start 1000 and a clock of 1250 it
   * logs "250 ms" and returns 1250.
   */
  private long displayTimingMessage(String message, long start)
  {
    m_logCAT.debug(message + " : " + (System.currentTimeMillis() - start) +
                   " ms");
    return System.currentTimeMillis();
  }

  /**
   * Like send, but the body is always HTML, there is no file attachment and the queued images are
   * embedded as related parts.
   */
  public boolean sendHTML(String fromName, String fromAddr, String[] toAddrs,
                          String[] ccAddrs, String[] bccAddrs, String subject,
                          String messageContent,
                          String[] mailServers) throws IOException,
      AddressException, MessagingException
  {
    // Timing starts here, before setup, unlike send which starts after the message is created.
    long start = System.currentTimeMillis();

    boolean done = false;
    Exception except = null;

    // Setup
    Properties properties = new Properties();
    properties.put("mail.from", fromAddr);

    // Use default mail servers?
    if (mailServers == null)
      mailServers = m_mailServers;

    Session session = Session.getInstance(properties, null);
    MimeMessage message = new MimeMessage(session);

    // Keep attempting to send the message until it is sent or no more mail servers
    for (int i = 0; (i < mailServers.length) && (!done); i++)
    {
      try
      {
        Transport transport = null;

        // Set up the connection
        properties.put("mail.smtp.host", mailServers[i]);

        InternetAddress[] address = new InternetAddress[toAddrs.length];
        for (int j = 0; j < toAddrs.length; j++)
          address[j] = new InternetAddress(toAddrs[j]);
        message.setRecipients(Message.RecipientType.TO, address);

        // Set the CC
        if ( (ccAddrs != null) && (ccAddrs.length > 0))
        {
          InternetAddress[] cc_address = new InternetAddress[ccAddrs.length];
          for (int j = 0; j < ccAddrs.length; j++)
            cc_address[j] = new InternetAddress(ccAddrs[j]);
          message.setRecipients(Message.RecipientType.CC, cc_address);
        }

        // Set the BCC
        if ( (bccAddrs != null) && (bccAddrs.length > 0))
        {
          InternetAddress[] bcc_address = new InternetAddress[bccAddrs.length];
          for (int j = 0; j < bccAddrs.length; j++)
            bcc_address[j] = new InternetAddress(bccAddrs[j]);
          message.setRecipients(Message.RecipientType.BCC, bcc_address);
        }

        message.setFrom(new InternetAddress(fromAddr));
        message.setSentDate(new Date());
        message.setSubject(subject);

        // Setup for multipart content
        MimeMultipart mp = new MimeMultipart("related");
        mp.setSubType("related");

        // Create the MimeBodyPart to hold the mail message
        MimeBodyPart mbp1 = new MimeBodyPart();
        mbp1.setDataHandler(new DataHandler(new ByteArrayDataSource(
          messageContent,
          "text/html")));
        // The body goes in first so it is the root part.
        mp.addBodyPart(mbp1);

        // Create the MimeBodyPart to hold the chart
        if (m_MimeBodyParts != null && m_MimeBodyParts.size() > 0)
        {
          for (int partCounter = 0; partCounter < m_MimeBodyParts.size();
               partCounter++)
          {
            start = displayTimingMessage("Adding chart " + partCounter + ".",
                                         start);
            MimeBodyPart mbp2 = new MimeBodyPart();
            ChartUrlData cdata = (ChartUrlData) m_MimeBodyParts.get(
              partCounter);
            // A MalformedURLException from a queued URL is not caught by this loop and ends the
            // send without trying further servers.
            URL url = new URL(cdata.url);
            // The image is fetched from the URL when the message is written out, on every server
            // attempt.
            URLDataSource urlds = new URLDataSource(url);
            mbp2.setDataHandler(new DataHandler(urlds));
            // The id becomes the Content-ID as a decimal string, so resource id 7 gives "<7>" for
            // the HTML to reference through a "cid:7" link.
            mbp2.setHeader("Content-ID", "<" + cdata.resourceid + ">");
            mp.addBodyPart(mbp2);
            start = displayTimingMessage("Chart " + partCounter + " added.",
                                         start);
          }
        }

        message.setContent(mp);
        transport = session.getTransport(address[0]);
        start = displayTimingMessage("Transport", start);

        // Add listeners
        transport.addConnectionListener(m_connectionListener);
        transport.addTransportListener(m_transportListener);

        // Connect to SMPT server and send mail
        transport.connect();
        start = displayTimingMessage("Connected to SMTP server", start);

        transport.sendMessage(message, message.getAllRecipients());
        start = displayTimingMessage("Message sent", start);

        // Remove listeners
        transport.removeConnectionListener(m_connectionListener);
        transport.removeTransportListener(m_transportListener);

        transport.close();
        done = true;

        except = null;
      } catch (MessagingException me)
      {
        except = me;
        // Unlike send, the headers and body are not logged here.
        m_logCAT.error("Exception sending email using '" + mailServers[i] +
                       "' as mail server: " + me.getMessage());
      }
    }

    // Clean up
    properties.clear();
    properties = null;
    session = null;

    // Throw the last exception caught
    if (except != null)
      throw (MessagingException) except;

    // Clears the queued images only after a successful send, as in send.
    m_MimeBodyParts = new Vector();
    return true; // Successful
  }

}
