/*
 * Checks that RequestDetailsMarshaller.asMap stores a request's details in a map that its getters
 * read back, and how those getters treat keys that are absent.
 */
package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class RequestDetailsMarshallerTest {

    @Test
    void requestDetailsRoundTripThroughTheMap() {
        Request request = MetricsHandlerTest.request("/report", 7, 5000, 100);
        request.setThreadID(12L);
        request.setUrlGroupName("reports");
        request.setRequestType(2);

        Map<Object, Object> map = RequestDetailsMarshaller.asMap(request);
        // The helper was given 5000 and 100, and the start time read back is 4900, their
        // difference; org 70 for user 7 also comes from that helper.
        assertEquals(4900L, RequestDetailsMarshaller.getRequestStartTime(map));
        assertEquals("/report", RequestDetailsMarshaller.getURL(map));
        assertEquals(7L, RequestDetailsMarshaller.getUserID(map));
        assertEquals(12L, RequestDetailsMarshaller.getThreadID(map));
        assertEquals(70L, RequestDetailsMarshaller.getOrgID(map));
        assertEquals("reports", RequestDetailsMarshaller.getUrlGroupName(map));
        assertEquals(2, RequestDetailsMarshaller.getReqType(map));
    }

    @Test
    void optionalDetailsReadNullAndRequiredOnesThrow() {
        // On an empty map the group name and request type come back null, while the user ID getter
        // throws NullPointerException instead of giving a default.
        Map<Object, Object> map = new HashMap<>();
        assertNull(RequestDetailsMarshaller.getUrlGroupName(map));
        assertNull(RequestDetailsMarshaller.getReqType(map));
        assertThrows(NullPointerException.class, () -> RequestDetailsMarshaller.getUserID(map));
    }
}
