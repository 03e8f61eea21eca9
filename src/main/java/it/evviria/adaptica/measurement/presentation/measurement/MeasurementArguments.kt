/*
 * Packs the patient's name and date of birth, plus an optional age range and measure type, into a
 * fragment's arguments Bundle, and reads them back through extension properties on Fragment. The
 * same private keys tie the writer to the readers.
 */
package it.evviria.adaptica.measurement.presentation.measurement

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import it.evviria.adaptica.baseadaptica.data.AgeRange
import it.evviria.adaptica.baseadaptica.data.MeasureType

// The arguments the measurement's fragments hand on: the patient, and for a 2WIN measure its age
// range and measure type.

private const val ARG_PATIENT_NAME = "patient_name"
private const val ARG_PATIENT_DATE_OF_BIRTH = "patient_date_of_birth"
private const val ARG_AGE_RANGE = "age_range"
private const val ARG_MEASURE_TYPE = "measure_type"

/**
 * The CR screens leave ageRange and measureType null, so those two keys hold null in the Bundle.
 */
fun measurementArguments(
    patientName: String,
    patientDateOfBirth: String,
    ageRange: AgeRange? = null,
    measureType: MeasureType? = null
): Bundle = bundleOf(
    ARG_PATIENT_NAME to patientName,
    ARG_PATIENT_DATE_OF_BIRTH to patientDateOfBirth,
    ARG_AGE_RANGE to ageRange,
    ARG_MEASURE_TYPE to measureType
)

/**
 * A missing name reads as an empty string, not null.
 */
val Fragment.patientName: String get() = requireArguments().getString(ARG_PATIENT_NAME).orEmpty()

val Fragment.patientDateOfBirth: String get() = requireArguments().getString(ARG_PATIENT_DATE_OF_BIRTH).orEmpty()

/**
 * Only read this on fragments built with an age range: a null stored by the CR route fails the
 * non-null cast. The same holds for measureType below.
 */
val Fragment.ageRange: AgeRange get() = requireArguments().getSerializable(ARG_AGE_RANGE) as AgeRange

val Fragment.measureType: MeasureType get() = requireArguments().getSerializable(ARG_MEASURE_TYPE) as MeasureType
