/*
 * Answers a click by sliding each medical history card not yet raised up to a fixed distance above
 * the screen bottom, in order: case paper, details, diagnose, prescribe, instruct, then summary.
 * The activity's boolean flags record which cards have already been raised, so a repeated click
 * skips them. Once instructClicked is true, a click only calls setTransitionEntry(6).
 */
package com.soldarel.connect.activity

import android.view.View
import android.widget.LinearLayout

import com.soldarel.connect.R

/**
 * Implements on click listener to expand summary and bill.
 */
class SummaryBillClickListener(private val activity: MedicalHistoryActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // With the instruct card already raised, no card moves.
        if (activity.instructClicked) {
            activity.setTransitionEntry(6)
        } else {
            if (!activity.historyClicked) {
                activity.historyClicked = true
                activity.casePaperCardHeaderSetup()
                // Each card's offset is screenHeight minus a growing dp amount, 60 for case paper
                // up to 230 for instruct, so earlier cards sit higher than later ones.
                activity.slideUpSingleView(activity.findViewById<LinearLayout>(R.id.cardCasePaper),
                    activity.screenHeight - activity.dpToPx(60))
            }
            if (!activity.casePaperClicked) {
                activity.casePaperClicked = true
                activity.slideUpSingleView(activity.findViewById<LinearLayout>(R.id.cardDetails),
                    activity.screenHeight - activity.dpToPx(140))
            }
            if (!activity.detailsClicked) {
                activity.detailsClicked = true
                activity.slideUpSingleView(activity.findViewById<LinearLayout>(R.id.cardDiagnose),
                    activity.screenHeight - activity.dpToPx(170))
            }
            if (!activity.diagnoseClicked) {
                activity.diagnoseClicked = true
                activity.slideUpSingleView(activity.findViewById<LinearLayout>(R.id.cardPrescribe),
                    activity.screenHeight - activity.dpToPx(200))
            }
            if (!activity.prescribeClicked) {
                activity.prescribeClicked = true
                activity.slideUpSingleView(activity.findViewById<LinearLayout>(R.id.cardInstruct),
                    activity.screenHeight - activity.dpToPx(230))
            }
            // This is set before the summary slides, so any later click takes the first branch.
            activity.instructClicked = true
            // Adults (18 years and over) get a different summary card offset than children
            if (MedicalHistoryActivity.patientAgeInMonth >= 216) {
                // setTransitionEntry(6) is passed to slideUpSingleView as a trailing lambda rather
                // than called here.
                activity.slideUpSingleView(activity.findViewById<LinearLayout>(R.id.cardSummary),
                    activity.screenHeight - activity.dpToPx(200)) {
                    activity.setTransitionEntry(6)
                }
            } else {
                activity.slideUpSingleView(activity.findViewById<LinearLayout>(R.id.cardSummary),
                    activity.screenHeight - activity.dpToPx(260)) {
                    activity.setTransitionEntry(6)
                }
            }
        }
    }

}
