/*
 * Carries one protocol entry of the device-compatibility JSON: a protocol id, its label and the
 * device labels it covers. Lombok generates the accessors and constructors.
 */
package fr.pelneno.network.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Data
public class CardreaderDeviceDto {
    /**
     * Protocol ids that BackofficeService matches to choose which terminal list an entry replaces.
     */
    public static final int PROTOCOL_ESCAPE = 1;
    public static final int PROTOCOL_NFC_COMPATIBLE = 2;
    public static final int PROTOCOL_NFC_NON_COMPATIBLE = 3;

    private Integer protocolId;

    private String protocolLabel;
    private List<String> compatibleDevicesLabels;
}
