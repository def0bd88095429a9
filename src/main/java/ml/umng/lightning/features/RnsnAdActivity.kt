/*
 * Shows the activity_rnsn_ad layout and starts a banner load on its adView while the activity is
 * being created; nothing further is done here.
 */
package ml.umng.lightning.features

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import ml.umng.lightning.R

class RnsnAdActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_rnsn_ad)

        // Load ads
        val mAdView: AdView = findViewById(R.id.adView)
        mAdView.loadAd(AdRequest.Builder().build())
    }
}
