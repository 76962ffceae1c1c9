/*
 * Builds and shows the mod settings dialog. Current values come from the ModSettings preferences,
 * and labels and warnings depend on DeviceSpec.heavy() and medium(). Nothing is stored until the
 * close button writes every checkbox in one batch and runs onSaved. Turning on Zoom 2x or Zoom 1x
 * clears the other. On a weaker device, turning on a heavy option first shows a non-cancelable
 * alert that decides the final checkbox state. Mode Lite only disables editing of the per-mod
 * checkboxes and leaves their stored values as they are.
 */
package com.zenmetix.durango.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Dialog Mod (popup) — toggle Mode Lite, Unlock FPS, Zoom 2x / Zoom 1x,
 * tap move, attack area dan notch, disimpan ke SharedPreferences dari
 * ModSettings. Opsi berat memunculkan peringatan di HP berspesifikasi rendah.
 */
final class ModSettingsDialog {

    private final Activity activity;
    /**
     * Runs after the choices are saved and the dialog is dismissed; may be null.
     */
    private final Runnable onSaved;

    ModSettingsDialog(Activity activity, Runnable onSaved) {
        this.activity = activity;
        this.onSaved = onSaved;
    }

    /**
     * Each call inflates a fresh view and Dialog, so the checkboxes always start from the stored
     * preferences and not from an earlier unsaved session.
     */
    void show() {
        final SharedPreferences prefs = ModSettings.prefs(activity);
        final DeviceSpec spec = new DeviceSpec(activity);

        View modSettingsView = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_mod_settings, null, false);
        Ui.applyFonts(modSettingsView);

        final Dialog dialog = new Dialog(activity,
                android.R.style.Theme_Material_Dialog_NoActionBar);
        dialog.setContentView(modSettingsView);
        Window window = dialog.getWindow();
        if (window != null) {
            // The window background is made transparent, the width stretches to the screen and the
            // height wraps the content.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }

        TextView txt_mod_spec = modSettingsView.findViewById(R.id.txt_mod_spec);
        txt_mod_spec.setText("HP Anda: " + spec.summary());

        final CheckBox chk_mode_lite = modSettingsView.findViewById(R.id.chk_mode_lite);
        final CheckBox chk_mod_fps = modSettingsView.findViewById(R.id.chk_mod_fps);
        final CheckBox chk_mod_zoom_1x = modSettingsView.findViewById(R.id.chk_mod_zoom_1x);
        final CheckBox chk_mod_zoom = modSettingsView.findViewById(R.id.chk_mod_zoom);
        final CheckBox chk_mod_tap_move = modSettingsView.findViewById(R.id.chk_mod_tap_move);
        final CheckBox chk_mod_attack_area = modSettingsView.findViewById(R.id.chk_mod_attack_area);
        final CheckBox chk_notch_full = modSettingsView.findViewById(R.id.chk_notch_full);

        // A key with no stored value falls back to ModSettings.byDefault for that key.
        chk_mod_fps.setChecked(prefs.getBoolean("fps", ModSettings.byDefault("fps")));
        chk_mod_zoom_1x.setChecked(prefs.getBoolean("zoom_1x", ModSettings.byDefault("zoom_1x")));
        chk_mod_zoom.setChecked(prefs.getBoolean("zoom", ModSettings.byDefault("zoom")));
        chk_mod_tap_move.setChecked(
                prefs.getBoolean("tap_move", ModSettings.byDefault("tap_move"))
        );
        chk_mod_attack_area.setChecked(
                prefs.getBoolean("attack_area", ModSettings.byDefault("attack_area"))
        );
        // Default OFF: pengguna yang mau pakai versi penuh tetap bisa centang.
        chk_notch_full.setChecked(prefs.getBoolean("notch_full", false));

        // Label peringatan spesifikasi pada opsi yang berat untuk HP ini.
        if (!spec.heavy()) {
            // The FPS label gets a suffix only when spec.heavy() is false: a 60 FPS limit note
            // when spec.medium() is true, otherwise a lag and heat warning.
            if (!spec.medium()) {
                chk_mod_fps.setText(chk_mod_fps.getText() + "  (Risiko lag/panas di HP ini)");
            } else {
                chk_mod_fps.setText(chk_mod_fps.getText() + "  (HP ini: maks. 60 FPS)");
            }
        }
        // ModSettings.recommended decides for each key whether the RAM hint suffix is appended.
        if (!ModSettings.recommended(spec, "zoom_1x")) {
            chk_mod_zoom_1x.setText(chk_mod_zoom_1x.getText() + "  (Disarankan RAM 6 GB+)");
        }
        if (!ModSettings.recommended(spec, "zoom")) {
            chk_mod_zoom.setText(chk_mod_zoom.getText() + "  (Disarankan RAM 8 GB+)");
        }

        chk_mod_zoom.setOnClickListener(v -> {
            // The click listener runs after the box has toggled, so isChecked is already the new
            // state, and unchecking needs no warning or exclusion.
            if (!chk_mod_zoom.isChecked()) return;
            // When spec.heavy() is true, Zoom 2x turns on right away and Zoom 1x is cleared, so
            // only one zoom mod is on.
            if (spec.heavy()) {
                chk_mod_zoom_1x.setChecked(false);
                return;
            }
            // The box stays unchecked while the alert is open. setCancelable(false) forces a
            // button choice, and only the positive button turns the box back on.
            chk_mod_zoom.setChecked(false);
            new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle("Peringatan: Spesifikasi Rendah")
                    .setMessage("Mod Zoom 2x merender area pulau yang sangat luas dan membutuhkan RAM besar (rekomendasi RAM 8 GB+).\n\n"
                                + "Di HP Anda (" + spec.summary() + "), mod ini berpotensi menyebabkan game keluar sendiri (Force Close / Out of Memory).\n\n"
                                + "Tetap ingin mengaktifkan?")
                    .setPositiveButton("Tetap Aktifkan", (dlg, which) -> {
                        // Confirming applies the same exclusion as the heavy path.
                        chk_mod_zoom.setChecked(true);
                        chk_mod_zoom_1x.setChecked(false);
                    })
                    .setNegativeButton("Batal", (dlg, which) -> chk_mod_zoom.setChecked(false))
                    .setCancelable(false)
                    .show();
        });

        chk_mod_zoom_1x.setOnClickListener(v -> {
            if (!chk_mod_zoom_1x.isChecked()) return;
            // Zoom 1x skips the warning when spec.medium() is true, not heavy(), and still clears
            // Zoom 2x.
            if (spec.medium()) {
                chk_mod_zoom.setChecked(false);
                return;
            }
            chk_mod_zoom_1x.setChecked(false);
            new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle("Peringatan: Spesifikasi Rendah")
                    .setMessage("Mod Zoom 1x disarankan untuk perangkat dengan RAM 6 GB+.\n\n"
                                + "Di HP Anda (" + spec.summary() + "), mod ini berisiko meningkatkan beban RAM dan menyebabkan game Force Close.\n\n"
                                + "Tetap ingin mengaktifkan?")
                    .setPositiveButton("Tetap Aktifkan", (dlg, which) -> {
                        chk_mod_zoom_1x.setChecked(true);
                        chk_mod_zoom.setChecked(false);
                    })
                    .setNegativeButton("Batal", (dlg, which) -> chk_mod_zoom_1x.setChecked(false))
                    .setCancelable(false)
                    .show();
        });

        chk_mod_fps.setOnClickListener(v -> {
            // FPS warns only when spec.medium() is false and does not clear any other mod.
            if (!chk_mod_fps.isChecked() || spec.medium()) return;
            chk_mod_fps.setChecked(false);
            new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle("Peringatan: Spesifikasi Rendah")
                    .setMessage("Mod Unlock FPS memaksa render hingga 60 FPS. Pada HP berspesifikasi rendah (" + spec.summary() + "), ini dapat menyebabkan HP cepat panas, baterai boros, atau frame drop/crash.\n\nTetap ingin mengaktifkan?")
                    .setPositiveButton("Tetap Aktifkan", (dlg, which) -> chk_mod_fps.setChecked(true))
                    .setNegativeButton("Batal", (dlg, which) -> chk_mod_fps.setChecked(false))
                    .setCancelable(false)
                    .show();
        });

        // Mode Lite: default OFF. Selama aktif, edit per-Mod dikunci;
        // status tiap Mod tidak diubah.
        chk_mode_lite.setChecked(prefs.getBoolean("mode_lite", false));

        // Mode Lite disables five checkboxes. Mode Lite itself and the notch option stay editable,
        // and the checked states are untouched, so they are saved unchanged.
        final Runnable applyLiteMode = () -> {
            boolean canEdit = !chk_mode_lite.isChecked();
            chk_mod_fps.setEnabled(canEdit);
            chk_mod_zoom_1x.setEnabled(canEdit);
            chk_mod_zoom.setEnabled(canEdit);
            chk_mod_tap_move.setEnabled(canEdit);
            chk_mod_attack_area.setEnabled(canEdit);
        };
        chk_mode_lite.setOnCheckedChangeListener((b, c) -> applyLiteMode.run());
        // The listener is attached after the stored Mode Lite value is set, so it did not fire
        // then; this call applies the initial enabled states.
        applyLiteMode.run();

        // Tutup: simpan semua pilihan sekaligus lalu tutup dialog.
        modSettingsView.findViewById(R.id.btn_mod_close).setOnClickListener(v -> {
            // Changes are written only here, so closing the dialog any other way keeps the
            // previously stored values. apply() writes the seven keys together in the background.
            prefs.edit()
                    .putBoolean("mode_lite", chk_mode_lite.isChecked())
                    .putBoolean("fps", chk_mod_fps.isChecked())
                    .putBoolean("zoom_1x", chk_mod_zoom_1x.isChecked())
                    .putBoolean("zoom", chk_mod_zoom.isChecked())
                    .putBoolean("tap_move", chk_mod_tap_move.isChecked())
                    .putBoolean("attack_area", chk_mod_attack_area.isChecked())
                    .putBoolean("notch_full", chk_notch_full.isChecked())
                    .apply();
            dialog.dismiss();
            // onSaved runs after dismiss, within the same click.
            if (onSaved != null) onSaved.run();
        });

        dialog.show();
    }
}
