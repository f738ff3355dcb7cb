/*
 * Builds SOAP replies for the servlet: fault envelopes, plain error text, single-string responses
 * and responses carrying one object instance, plus two helpers that pull values from incoming SOAP
 * as text or DOM. The string and fault-template methods write UTF-8 XML to the response and return
 * the same text; the DOM-based methods hand the document to EDMBaseServlet helpers for output. Two
 * switches shape the output: whether the query path uses literal or encoded style, and
 * EDMBaseServlet.isDotNet, under which the DOM is serialized with LSSerializer and returned
 * without being written here.
 */
package tortevik.webapp.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

/**
 * This class handles a number of elementary SOAP messages 
 */
public class SOAPMessages {

    /**
     * Set once from the servlet in the constructor; "/AccessControl" is appended to form the ns1
     * namespace in replies.
     */
    private String applicationAddress = "";

    /**
     * initializes objects
     */
    public SOAPMessages(TORTEVIKServlet servlet)
    {
        applicationAddress = servlet.getApplicationAddress();
    }

    /**
     * Template whose FAULT_CAUSE placeholder returnSOAPException fills; the fault code is Client.
     */
    private String errorReplyMessage =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
            + "<soapenv:Body soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
            + "<soapenv:Fault>"
            + "<soapenv:faultcode>Client</soapenv:faultcode>"
            + "<soapenv:faultstring>FAULT_CAUSE</soapenv:faultstring>"
            + "<soapenv:faultactor/>"
            + "<soapenv:detail/>"
            + "</soapenv:Fault>"
            + "</soapenv:Body>"
            + "</soapenv:Envelope>";

    /**
     * Leaves the Body start tag open so sendStringReturnValue can add attributes before closing it
     * with ">".
     */
    private String loginReplyHeader = 
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
            + "<soapenv:Body";

    private String loginReplyTrailer = 
        "</soapenv:Body>" 
            + "</soapenv:Envelope>";

    // errCode, errString
    private static final String ERRORMESSAGES[][] =
        new String[][] { { TORTEVIKServlet.WRONG_PARAMETERS, "Wrong parameters in POST message."}, 
                         { TORTEVIKServlet.SERVICE_NOT_EXIST, "The specified service does not exists." },
                         { TORTEVIKServlet.UNDEFINED_ERROR, "Undefined error." } };

    /**
     * extract sessionId from SOAP message
     */
    protected String getSessionId(String soapMessage) {
        // Finds the first "<EDMsessionId", skips to the next ">" and returns text up to the next
        // "</"; e.g. <EDMsessionId a="b">abc</EDMsessionId> gives abc. A missing tag or any
        // exception gives "".
        String tag = "<EDMsessionId";
        try {
            int tagStart = soapMessage.indexOf(tag); // get beginning of tag
            if (tagStart < 0)
                return "";
            // idStart is relative to tagStart, so both are added when slicing.
            int idStart = soapMessage.substring(tagStart).indexOf(">") + 1; // get first >
            int idEnd = soapMessage.substring(tagStart + idStart).indexOf("</");
            return soapMessage.substring(tagStart + idStart, tagStart
                    + idStart + idEnd);

        } catch (Exception e) {
            return "";
        }
    }

    // This gets the value from SOAP tags
    protected String getSoapTagValue(Document soapMessage, String tagName) {
        String value = null;
        try {
            NodeList nl = soapMessage.getElementsByTagName(tagName);
            if (nl != null) {
                // Takes the first matching element's first child; no match makes item(0) null, the
                // resulting exception is caught and null is returned.
                value = nl.item(0).getFirstChild().getNodeValue();
            }
        } catch (Exception e) { // tag not found
        }
        return value;
    }

    /**
     * Replies with the plain error message for the given code,
     * falling back to the undefined error.
     * 
     * @param response
     * @param errorCode
     */
    protected StringBuffer replyWithError(HttpServletResponse response,
            String errorCode) {

        StringBuffer result = null;

        try {
            // An unknown code recurses once with UNDEFINED_ERROR, which is in the table, so the
            // recursion ends. An IOException returns the exception text instead of a message.
            for (int i = 0; i < ERRORMESSAGES.length; i++) {
                if (ERRORMESSAGES[i][0].equals(errorCode)) {
                    response.getWriter().print(ERRORMESSAGES[i][1]);

                    return new StringBuffer(ERRORMESSAGES[i][1]);
                }
            }
            // It is an undefined exception
            return replyWithError(response, TORTEVIKServlet.UNDEFINED_ERROR);
        } catch (IOException e) {
            e.printStackTrace();
            result = new StringBuffer(e.toString());
        }
        return result;
    }

    protected StringBuffer returnSOAPException(String message,
            HttpServletResponse response) throws Exception {
        String reply = errorReplyMessage;
        // String.replace substitutes every occurrence of the placeholder with the message as
        // given.
        reply = reply.replace("FAULT_CAUSE", message);

        response.setContentType("text/xml");
        response.getOutputStream().write(reply.getBytes("UTF-8"));
        response.getOutputStream().flush();

        return new StringBuffer(reply);

    }

    protected StringBuffer sendSoapException(HttpServletResponse response,
            String errorMessage) throws Exception {
        Document xmldoc = null;

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        DOMImplementation impl = builder.getDOMImplementation();

        // Root carries the envelope namespace but Body and Fault are created without namespace or
        // prefix; the fault code here is Server.
        xmldoc = impl
                .createDocument(
                        "http://schemas.xmlsoap.org/soap/envelope/",
                        "Envelope",
                        null);

        Element root = xmldoc.getDocumentElement();
        root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        root.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");

        Element body = xmldoc.createElement("Body");
        body.setAttribute("encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");

        root.appendChild(body);

        // create SOAP fault
        Element fault = xmldoc.createElement("Fault");
        Element faultcode = xmldoc.createElement("faultcode");
        Element faultstring = xmldoc.createElement("faultstring");

        body.appendChild(fault);
        fault.appendChild(faultcode);
        fault.appendChild(faultstring);

        faultcode.appendChild(xmldoc.createTextNode("Server"));
        faultstring.appendChild(xmldoc.createTextNode(errorMessage));

        // In .NET mode the text is only returned; otherwise the base class helper produces the
        // output.
        if (EDMBaseServlet.isDotNet) {
            DOMImplementationLS domImplementation = (DOMImplementationLS) xmldoc.getImplementation();
            LSSerializer lsSerializer = domImplementation.createLSSerializer();

            return new StringBuffer(lsSerializer.writeToString(xmldoc));
        } else {
            return EDMBaseServlet.SoapMessages_generateXmlDoc(xmldoc, response);
        }

    }

    /**
     * Writes a SOAP reply carrying a single string value, encoded or literal
     * depending on the query path.
     */
    protected StringBuffer sendStringReturnValue(String value,
            String responseName, CQueryPath queryPath, HttpServletResponse response)
            throws IOException, ServletException {
        StringBuffer loginReply = new StringBuffer();
        loginReply.append(loginReplyHeader);

        // Encoded style puts encodingStyle and the ns1 declaration on Body; e.g. responseName
        // "login" yields <ns1:loginResponse><ns1:Response
        // xsi:type="xsd:string">value</ns1:Response></ns1:loginResponse>.
        if (!queryPath.hasLiteralEncoding()) { // encoded

            loginReply
                    .append(" soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:ns1=\""
                            + applicationAddress + "/AccessControl" + "\">");

            loginReply.append("<ns1:" + responseName + "Response>"
                    + "<ns1:Response xsi:type=\"xsd:string\">");

            // The value is appended as given, so it must already be valid XML content.
            loginReply.append(value);

            loginReply.append("</ns1:Response>" + "</ns1:" + responseName
                    + "Response>");

        } 
        else { // literal
            // Literal style makes the WSDL URL the default namespace of the wrapper, and the inner
            // Response resets it to no namespace.
            String ns_queryUrl = queryPath.getWsdlUrl();

            loginReply.append("><" + responseName + "Response xmlns=\""
                    + ns_queryUrl + "\"><Response"
                    + " xmlns=\"\">");

            loginReply.append(value);

            loginReply.append("</Response></"
                    + responseName + "Response>");

        }

        loginReply.append(loginReplyTrailer);

        response.setContentType("text/xml");
        // Written as UTF-8 bytes, matching the declaration in loginReplyHeader.
        response.getOutputStream().write(loginReply.toString().getBytes("UTF-8"));
        response.getOutputStream().flush();

        return loginReply;
    }

    protected StringBuffer sendInstanceReturnValue(String responseName,
            String instanceType, String[] fieldNames, String[] fieldValues,
            CQueryPath queryPath, HttpServletResponse response) throws Exception {
        Document xmldoc = null;

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        DOMImplementation impl = builder.getDOMImplementation();

        boolean literalEncoding = queryPath.hasLiteralEncoding();

        // .NET literal replies get a namespaced "Envelope", .NET encoded replies a plain one, all
        // others a prefixed "soapenv:Envelope".
        if (EDMBaseServlet.isDotNet) {
            if (literalEncoding) {
                xmldoc = impl
                        .createDocument(
                                "http://schemas.xmlsoap.org/soap/envelope/",
                                "Envelope",
                                null);
            } else
                xmldoc = impl.createDocument(null, "Envelope", null);

        } else {
            xmldoc = impl
                    .createDocument(
                            "http://schemas.xmlsoap.org/soap/envelope/",
                            "soapenv:Envelope",
                            null);
        }

        Element root = xmldoc.getDocumentElement();
        root.setAttribute("xmlns:ns1", applicationAddress + "/AccessControl");
        root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        root.setAttribute("xmlns:ns2", CQueryPath.EDMACCESSCONTROL_WSDL_URL);
        root.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
        root.setAttribute("xmlns:soapenv", "http://schemas.xmlsoap.org/soap/envelope/");

        // Encoded style uses a multi-ref layout: the response holds href="#i1" pointing at the
        // instance, which sits beside it in Body with id="i1".
        if (!literalEncoding) {

            Element body = xmldoc.createElement("soapenv:Body");
            root.appendChild(body);

            Element ref;

            ref = xmldoc.createElement("ns1:" + responseName + "Response");
            Element innerRef = xmldoc.createElement("ns1:Response");
            innerRef.setAttribute("href", "#i1");

            body.appendChild(ref);
            ref.appendChild(innerRef);

            Element theInstance = xmldoc.createElement("ns2:" + instanceType);
            theInstance.setAttribute("xsi:type", "ns2:" + instanceType);
            theInstance.setAttribute("id", "i1");
            body.appendChild(theInstance);

            Element e;

            // Names and values pair by index, so fieldValues needs at least as many entries as
            // fieldNames; each field is typed xsd:string.
            for (int i = 0; i < fieldNames.length; i++) {
                e = xmldoc.createElement(fieldNames[i]);
                e.setAttribute("xsi:type", "xsd:string");
                e.appendChild(xmldoc.createTextNode(fieldValues[i]));
                theInstance.appendChild(e);
            }
        } else {

        	// Literal style nests the instance directly in the response element, with no href and
        	// untyped fields.
        	Element body = xmldoc.createElement("soapenv:Body");
            root.appendChild(body);

            Element ref = xmldoc.createElement(responseName + "Response");
            ref.setAttribute("xmlns", queryPath.getWsdlUrl());

            body.appendChild(ref);

            Element theInstance = xmldoc.createElement(instanceType);

            // The empty xmlns takes the instance and its fields out of the wrapper's default
            // namespace.
            theInstance.setAttribute("xmlns", "");
            theInstance.setAttribute("xsi:type", "ns2:" + instanceType);

            ref.appendChild(theInstance);

            Element e;

            for (int i = 0; i < fieldNames.length; i++) {
                e = xmldoc.createElement(fieldNames[i]);
                e.appendChild(xmldoc.createTextNode(fieldValues[i]));
                theInstance.appendChild(e);
            }
        }

        // As in sendSoapException, .NET mode only returns the serialized text; otherwise the
        // second base class helper handles output.
        if (EDMBaseServlet.isDotNet) {

            DOMImplementationLS domImplementation = (DOMImplementationLS) xmldoc.getImplementation();
            LSSerializer lsSerializer = domImplementation.createLSSerializer();

            return new StringBuffer(lsSerializer.writeToString(xmldoc));
        } else {
            return EDMBaseServlet.SoapMessages_generateXmlDoc2(xmldoc, response);
        }
    }
}
