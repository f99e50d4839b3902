package it.rentalix.rentalix;

import com.journeyapps.barcodescanner.CaptureActivity;

// Schermata di scansione del QR code e del codice a barre, avviata da IntentIntegrator
public class CustomScannerActivity extends CaptureActivity {
}
