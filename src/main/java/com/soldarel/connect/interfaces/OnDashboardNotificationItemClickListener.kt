/*
 * Implemented by the host of the activity feed. The adapter calls one method per card button with
 * the card's model. Delete, like and favourite also carry the card's position in a Pair, and chat
 * passes it separately, so the host can refresh that row.
 */
package com.soldarel.connect.interfaces

import com.soldarel.connect.model.dashboardNotifications.ActivitiesDashboard

/**
 * Actions on the cards of the activity feed. The Int of each pair, and position, is the card's
 * adapter position.
 */
interface OnDashboardNotificationItemClickListener {
    fun onAddDoctorButtonClick(item: ActivitiesDashboard)
    fun onBookAnAppointmentButtonClick(item: ActivitiesDashboard)
    fun onEditAppointmentButtonClick(item: ActivitiesDashboard)
    fun onCancelAppointmentButtonClick(item: ActivitiesDashboard)
    fun onHandoutItemClick(item: ActivitiesDashboard)
    fun onDeleteHandoutCard(item: Pair<Int, ActivitiesDashboard>)
    /**
     * isChecked is the state of the like toggle as passed by the adapter; favourite below works
     * the same way.
     */
    fun onClickOfLikeButton(isChecked: Boolean, item: Pair<Int, ActivitiesDashboard>)
    fun onClickOfFavouriteButton(isChecked: Boolean, item: Pair<Int, ActivitiesDashboard>)
    fun onConsultNowButtonClick(item: ActivitiesDashboard)
    fun onPayNowButtonClick(item: ActivitiesDashboard)
    fun onChatNowButtonClick(item: ActivitiesDashboard, position: Int)
    fun onViewPrescriptionClick(item: ActivitiesDashboard)
    fun onViewInvoiceClick(item: ActivitiesDashboard)
}
