/*
 * Defines the root clientList element, which holds client entries. Its main method reads an XML
 * file, unmarshals it into this tree through JAXB and prints the result using the toString methods
 * of this class and XmlClient.
 */
package com.dratelio.laptopagent.xml.prepstep;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.io.FileUtils;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XmlClientList", propOrder = {
"client"
})
@XmlRootElement(name="clientList")
public class XmlClientList {

protected List<XmlClient> client;

// Creates the list on first access so callers never get null.
public List<XmlClient> getClient() {
if (client == null) {
client = new ArrayList<XmlClient>();}
return this.client;
}

@Override
public String toString() {
    return "XmlClientList [client=" + client + "]";
}

public static void main(String args[]) throws Exception {
	JAXBContext context = null;
    try {
        context = JAXBContext.newInstance(XmlClientList.class);
    } catch (JAXBException ex) {
       ex.printStackTrace();
    }
    String xml = FileUtils.readFileToString(new File("/Users/jdoe/Downloads/clientlist.xml"));
      
    Unmarshaller marshaller = context.createUnmarshaller();
    // Turns the file text back into bytes and unmarshals them; the cast holds because clientList
    // is this class's root element.
    XmlClientList packet = (XmlClientList) marshaller.unmarshal(new ByteArrayInputStream(xml.getBytes()));
    System.out.println(packet);
}

}
