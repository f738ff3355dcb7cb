/*
 * Gives EDM servlets a shared base and static helpers. It starts the EDM interface in
 * multi-threaded mode, writes a DOM document to an HTTP response as indented UTF-8 XML, and
 * empties tables of file transfers and of timed-out sessions.
 */
package tortevik.webapp.servlets;

import edm.edom3.EDMInterface;

import tortevik.ws.model.TORTEVIKSession;
import tortevik.ws.model.FileTransferInfo;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class EDMBaseServlet extends HttpServlet {

    public static boolean isDotNet = false;

    @Override
    public void init(ServletConfig config)
            throws ServletException {
        super.init(config);
    }

    /**
     * init does not call this, so subclasses must call it themselves; callers should expect the
     * UnsatisfiedLinkError it declares.
     */
    protected void initEDMLibrary()
            throws UnsatisfiedLinkError {
        EDMInterface.initMultiThread();
    }

    /**
     *
     * @param xmldoc
     * @throws TransformerFactoryConfigurationError
     * @throws IOException
     * @throws TransformerException
     */
    public static StringBuffer SoapMessages_generateXmlDoc(Document xmldoc, HttpServletResponse response)
            throws TransformerFactoryConfigurationError, IOException, TransformerException {
        /* Create a DOM source from the xmldoc */
        DOMSource domSource = new DOMSource(xmldoc);

        // Streams the XML straight into the response, with no charset set on the response. The
        // returned buffer holds xmldoc.toString(), not the serialized text.
        Transformer serializer = TransformerFactory.newInstance().newTransformer();
        serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        serializer.setOutputProperty(OutputKeys.INDENT, "yes");
        /*
        use
        javax.xml.transform.stream.StreamResult object
        to output to your response's OutputStream object.
        */
        response.setContentType("text/xml");
        StreamResult streamResult = new StreamResult(response.getOutputStream());
        serializer.transform(domSource, streamResult);
        return new StringBuffer(xmldoc.toString());
    }

    /**
     * Serializes into memory first, so a transform failure leaves the body unwritten, and the
     * returned buffer is exactly the XML text that was sent.
     */
    public static StringBuffer SoapMessages_generateXmlDoc2(Document xmldoc, HttpServletResponse response)
            throws TransformerFactoryConfigurationError, IOException, TransformerException {
        /* Create a DOM source from the xmldoc */
        DOMSource domSource = new DOMSource(xmldoc);

        Transformer serializer = TransformerFactory.newInstance().newTransformer();
        serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        serializer.setOutputProperty(OutputKeys.INDENT, "yes");
        // Content type and charset are set before any bytes are written, so they reach the
        // response headers.
        response.setContentType("text/xml");
        response.setCharacterEncoding("utf-8");

        StringWriter sw = new StringWriter();
        StreamResult sR = new StreamResult(sw);
        serializer.transform(domSource, sR);

        StringBuffer result = sw.getBuffer();
        String resultString = result.toString();
        // Encodes explicitly as UTF-8 to match both the serializer's declared encoding and the
        // response charset.
        response.getOutputStream().write(resultString.getBytes("UTF-8"));

        return result;
    }

    /**
     * Deletes each transfer's file and removes its entry, leaving the table empty. The result of
     * delete is not checked, so an entry is dropped even if its file remains.
     */
    public static void TORTEVIKSession_removeAllTemporaryFiles_java(
            Hashtable<String, FileTransferInfo> fileTransfers){
        Iterator<FileTransferInfo> iter = fileTransfers.values().iterator();
        while(iter.hasNext()){
            FileTransferInfo fileTransferInfo = iter.next();
            File file = new File(fileTransferInfo.fileName);
            file.delete();
            // Removing through the iterator allows the Hashtable to change while its values are
            // being walked.
            iter.remove();
        }
    }

    /**
     * Removes sessions left untouched for longer than timeOut, calling each one's cleanup before
     * dropping it from the table.
     */
    public static void TORTEVIKSession_cleanup_java(Hashtable<String, TORTEVIKSession> contextTable,long timeOut) {
        /* Remove timed-out sessions */
        Iterator<TORTEVIKSession> iter = contextTable.values().iterator();
        while(iter.hasNext()) {
            TORTEVIKSession edmSession = iter.next();
            // The comparison is strict: with timeOut 5000, a session last touched 5000 ms ago is
            // kept, and one touched 5001 ms ago is removed. getLastTouched must therefore use the
            // same milliseconds as currentTimeMillis.
            if((System.currentTimeMillis() - edmSession.getLastTouched()) > timeOut) {
                /* This session has timed out */
                System.out.println("Session "+edmSession.getSessionId()+" timed out.");
                edmSession.cleanup();
                iter.remove();
            }
        }
    }


    public int resolveUser(HttpServletRequest request, String lookupGUID) {
        return 0;
    }

}
