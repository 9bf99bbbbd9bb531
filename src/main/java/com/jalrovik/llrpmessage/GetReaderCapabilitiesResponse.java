/*
 * Maps the reader's XML capabilities reply onto Java objects through JAXB: the root element holds
 * one detailed version element, whose child elements become strings. Fields are bound directly, so
 * the classes need no setters and are filled only by unmarshalling.
 */
package com.jalrovik.llrpmessage;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The reader capabilities as the reader console prints them in XML ("show rfid llrp
 * capabilities"), with the Impinj detailed version part.
 */
@XmlRootElement(name = "GET_READER_CAPABILITIES_RESPONSE")
@XmlAccessorType(XmlAccessType.FIELD)
public class GetReaderCapabilitiesResponse {

    /**
     * Null when the reply has no ImpinjDetailedVersion element; element names must match exactly,
     * letter case included.
     */
    @XmlElement(name = "ImpinjDetailedVersion")
    private ImpinjDetailedVersion impinjDetailedVersion;

    public ImpinjDetailedVersion getImpinjDetailedVersion() {
        return impinjDetailedVersion;
    }

    /**
     * Static, so JAXB can create it through its implicit no-argument constructor without an
     * enclosing instance.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ImpinjDetailedVersion {

        /**
         * Each of these fields stays null when its element is missing from the reply.
         */
        @XmlElement(name = "ModelName")
        private String modelName;
        @XmlElement(name = "SerialNumber")
        private String serialNumber;
        @XmlElement(name = "SoftwareVersion")
        private String softwareVersion;
        @XmlElement(name = "FirmwareVersion")
        private String firmwareVersion;
        @XmlElement(name = "FPGAVersion")
        private String fpgaVersion;
        @XmlElement(name = "PCBAVersion")
        private String pcbaVersion;

        public String getModelName() {
            return modelName;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public String getSoftwareVersion() {
            return softwareVersion;
        }

        public String getFirmwareVersion() {
            return firmwareVersion;
        }

        public String getFpgaVersion() {
            return fpgaVersion;
        }

        public String getPcbaVersion() {
            return pcbaVersion;
        }
    }
}
