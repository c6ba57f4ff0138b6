package com.pax.posproto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pax.poscomm.constant.CommConst;
import com.pax.posproto.cable.CABLEProto;
import com.pax.posproto.custom.CUSTOMProto;
import com.pax.posproto.http.HTTPJsonProtoStrategy;
import com.pax.posproto.strategy.IJsonStrategy;
import com.pax.posproto.strategy.generate.JsonStrategy;
import com.pax.posproto.strategy.generate.PJHeader;
import com.pax.posproto.utils.ProtoCommUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

/** Rules of PJ framing, the LRC over the wire charset, the cable read timeouts and the upload file. */
@RunWith(RobolectricTestRunner.class)
public class ProtoRulesTest {

    @Test
    public void pjPacketsAreCompleteOnlyAtTheLengthTheirHeaderGives() {
        IJsonStrategy json = JsonStrategy.getIJsonStrategy();
        String body = "{\"response\":[{\"command\":\"DoCredit\"}]}";
        String last = PJHeader.getInstance().packPJHead(body, 2, "0", true);
        String more = PJHeader.getInstance().packPJHead(body, 1, "1", true);
        assertEquals(1 + 17 + body.length() + 1, last.length());

        assertTrue(json.isRequestValid(last));
        assertFalse(json.isRequestValid(last.substring(0, last.length() - 3)));
        assertTrue(json.isRequestValid("\u0004"));
        assertTrue(json.isMultiResponsePackets(more));
        assertFalse(json.isMultiResponsePackets(last));
        assertEquals(body, json.concatResponse(last));
        assertEquals(body, json.concatResponse(body));
    }

    @Test
    public void theLastUploadCommandClosesTheFile() throws Exception {
        File file = File.createTempFile("upload", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), new byte[4000]);
        String upload = PJHeader.getInstance().packPJHead("{\"request\":[{\"command\":\"UploadResourceFile\","
                + "\"properties\":{\"data\":\"" + file + "\"}}]}", 0, "0", false);
        HTTPJsonProtoStrategy http = new HTTPJsonProtoStrategy();
        assertFalse(http.preProcessCmd(0, upload, 2).contains(file.toString()));
        FileInputStream stream = http.uploadStream;
        assertFalse(http.preProcessCmd(1, upload, 2).contains(file.toString()));
        assertNull(http.uploadStream);
        assertFalse(stream.getChannel().isOpen());
    }

    @Test
    public void lrcSurvivesTheWireForAnyByteValue() {
        for (String text : new String[]{"PJ\u00e9\u0081", "A\u00ff"}) {
            String frame = "\u0002" + text + ProtoCommUtils.lrc(text);
            String wire = new String(frame.getBytes(CommConst.SEND_BYTE_TO_STRING_CHARSET), CommConst.BYTE_TO_STRING_CHARSET);
            assertTrue(ProtoCommUtils.checkLrc(wire));
            assertFalse(ProtoCommUtils.checkLrc(wire.substring(0, wire.length() - 1) + "\u0000"));
        }
    }

    @Test
    public void cableReadTimeoutsGrowWithTheReadSize() {
        int[] sizes = {1, 2, 64, 100};
        int[] timeouts = {6, 8, 12, 25};
        for (int i = 0; i < sizes.length; i++) {
            assertEquals(timeouts[i], CABLEProto.computeTimeout(sizes[i]));
            assertEquals(timeouts[i], CUSTOMProto.computeTimeout(sizes[i]));
        }
    }
}
