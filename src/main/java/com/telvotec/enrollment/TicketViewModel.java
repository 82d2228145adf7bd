/*
 * Holds the ticket step's state: a seconds countdown and the results of generating and validating
 * a ticket. Both requests read the national code from the person name held in ApiRepository and
 * the number from PhoneNumberStore. Each builds a request DTO and subscribes an observer, given
 * this view model, that runs on the main thread. Either call throws NullPointerException if the
 * person name result or the phone number has not been set yet.
 */
package com.telvotec.enrollment;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.ixnolin.faceet.eid.business.models.network.GenerateTicketRequestDto;
import com.ixnolin.faceet.eid.business.models.network.ValidateTicketAndShahkarRequestDto;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Objects;

public final class TicketViewModel extends AndroidViewModel {


    public final MutableLiveData<Integer> countdownSeconds = new MutableLiveData<>();
    public final MutableLiveData<ResultState> generateTicketResult = new MutableLiveData<>();
    public final MutableLiveData<ResultState> ticketState = new MutableLiveData<>();

    public final ApiRepository session;
    public final PhoneNumberStore phoneNumberStore;

    /**
     * SecondsCountdownTimer writes rounded-up seconds into countdownSeconds through this view
     * model.
     */
    public SecondsCountdownTimer countDownTimer;
    public TicketViewModel(@NonNull Application application) {
        super(application);
        session = ApiRepository.getInstance();
        phoneNumberStore = PhoneNumberStore.getInstance();
    }

    public void generateTicket() {
        MelliCardRepository repository = MelliCardRepository.getInstance();
        ResultState personNameState = session.personNameResult.getValue();
        Objects.requireNonNull(personNameState);
        // personNameResult's data must be a PersonName, or the cast throws ClassCastException.
        String nationalCode = ((PersonName) personNameState.data).getMelliCode();
        PhoneNumber phoneNumber = phoneNumberStore.phoneNumber.getValue();
        Objects.requireNonNull(phoneNumber);
        GenerateTicketRequestDto dto = new GenerateTicketRequestDto(nationalCode, phoneNumber.number);
        repository.api.generateTicket(dto)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new GenerateTicketObserver(this));
    }

    /**
     * The national code and phone number are read again here rather than reused from
     * generateTicket. If either changed between the calls, the ticket is validated against the new
     * values.
     */
    public void validateTicket(String ticket) {
        MelliCardRepository repository = MelliCardRepository.getInstance();
        ResultState personNameState = session.personNameResult.getValue();
        Objects.requireNonNull(personNameState);
        String nationalCode = ((PersonName) personNameState.data).getMelliCode();
        PhoneNumber phoneNumber = phoneNumberStore.phoneNumber.getValue();
        Objects.requireNonNull(phoneNumber);
        ValidateTicketAndShahkarRequestDto dto =
                new ValidateTicketAndShahkarRequestDto(nationalCode, phoneNumber.number, ticket);
        repository.api.validateTicketAndShahkar(dto)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new TicketVerifyObserver(this));
    }
}
