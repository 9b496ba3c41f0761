/*
 * Tests the room-number helpers in utils under the three rule types that sys.panel.mode and nUnit
 * select. The expected strings show one packed form: building, a two-digit unit and a four-digit
 * room, for example 12-5-101 becoming 12050101. Each test sets the sys fields it needs, and
 * restore() puts back the values read when the instance was made. This works because JUnit makes a
 * new instance for each test.
 */
package com.ixdavo.v700;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Room-number rules that dialing (J4, J30) and the phonebook/forward CSV imports rest on. */
public class UtilsRoomNumberTest {
    /**
     * Read once per instance, before the test changes sys.
     */
    private final int mode = sys.panel.mode, nUnit = sys.panel.nUnit, building = sys.talk.building, unit = sys.talk.unit;

    @After
    public void restore() {
        sys.panel.mode = mode;
        sys.panel.nUnit = nUnit;
        sys.talk.building = building;
        sys.talk.unit = unit;
    }

    @Test
    public void unitStationDialsItsOwnBuildingAndUnit() {
        sys.panel.mode = 0;
        sys.talk.building = 3;
        sys.talk.unit = 2;
        // In mode 0 the station dials only rooms, and the building and unit come from sys.talk.
        assertEquals(1, utils.apartmentNoRuleType());
        // Room 305 with building 3 and unit 2 packs as 3 + 02 + 0305.
        assertEquals("3020305", utils.getBuildingUnitRoom(305));
        assertEquals("3020305", utils.getBuildingUnitRoom("305"));
        assertEquals("305", utils.getDefRoomStr("3020305"));
        assertEquals(1, utils.isRightApartmentNo("305", false));
        // A full building-unit-room number is refused in mode 0, even with the flag set.
        assertEquals(-1, utils.isRightApartmentNo("1-2-305", true));
        // Room 9900 gives an empty string instead of a packed number.
        assertEquals("", utils.getBuildingUnitRoom(9900));
    }

    @Test
    public void wallStationParsesBuildingUnitRoom() {
        sys.panel.mode = 1;
        sys.panel.nUnit = 0;
        assertEquals(2, utils.apartmentNoRuleType());
        assertEquals("12050101", utils.getBuildingUnitRoom("12-5-101"));
        assertEquals("12050101", utils.getBuildingUnitRoom("12", "05", "0101"));
        assertEquals("12-5-101", utils.getDefRoomStr("12050101"));
        assertEquals(2, utils.isRightApartmentNo("12-5-101", false));
        // Building 1000 is refused with -2, while building 12 passes.
        assertEquals(-2, utils.isRightApartmentNo("1000-5-101", false));
        // The flag decides whether an already packed digit string is accepted: 4 with true, -2
        // with false.
        assertEquals(4, utils.isRightApartmentNo("1020305", true));
        assertEquals(-2, utils.isRightApartmentNo("1020305", false));
        assertTrue(utils.isBuildingUnitRoom("1020305"));
        // A five-digit string is not taken as a packed building-unit-room.
        assertFalse(utils.isBuildingUnitRoom("10003"));
    }

    @Test
    public void wallStationWithoutUnits() {
        sys.panel.mode = 1;
        // An nUnit of 1 selects rule type 3, where numbers are building-room and the packed form
        // fills the unit with 01, as 7-1203 gives 7011203.
        sys.panel.nUnit = 1;
        assertEquals(3, utils.apartmentNoRuleType());
        assertEquals(3, utils.isRightApartmentNo("7-1203", true));
        assertEquals("7011203", utils.getBuildingUnitRoom("7-1203"));
        assertEquals("7-1203", utils.getDefRoomStr("7011203"));
    }
}
