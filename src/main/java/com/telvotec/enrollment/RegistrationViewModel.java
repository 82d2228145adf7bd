/*
 * A ViewModel that only holds the ApiRepository returned by getInstance().
 */
package com.telvotec.enrollment;

import androidx.lifecycle.ViewModel;

public final class RegistrationViewModel extends ViewModel {
    public final ApiRepository repository = ApiRepository.getInstance();
}
