/**
 * Puts this package's JAXB-mapped KML elements in the qualified KML 2.2 namespace.
 */
@XmlSchema(namespace = "http://www.opengis.net/kml/2.2", elementFormDefault = XmlNsForm.QUALIFIED)
package de.micromata.opengis.kml.v_2_2_0;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
