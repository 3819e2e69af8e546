package com.soldarel.connect.model.appointment

/**
 * Slots of a doctor at a clinic for a date: the clinic, the session's slots and, for video
 * consultations, the morning and evening online slots.
 */
class AppointmentTimeSlotResponse(
    var clinic: GetClinicListResponse? = null,
    var appointment_slots: SlotList? = null,
    var online_appointment_slots: OnlineSlots? = null
) {
    /** The slots of one session. */
    class SlotList(var slots: List<Slot>? = null)

    /** Online (video) slots per session. */
    class OnlineSlots(
        var morning_slot: SlotList? = null,
        var evening_slot: SlotList? = null
    )
}
