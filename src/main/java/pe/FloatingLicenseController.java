package pe;

import java.util.Vector;

/**
 * FloatingLicenseController
 */
public class FloatingLicenseController {
    private Vector onlineUsers;
    /**
     * Only one concurrent user is allowed until setNoFloatingLicenses changes it.
     */
    private int noFloatingLicenses = 1;

    FloatingLicenseController() {
        onlineUsers = new Vector();
    }

    /**
     * addUserRequest, användaren har gjort en anrop och förnyar sin licens, eller
     * tar eventuellt en ny licens ur poolen.
     * @param userId
     * @return boolean
     */
    public boolean addUserRequest(String userId) {

        // Kontrollera
        if (userId == null)
            return false;
        UserStat existingUserStat = findUserStat(userId);
        // A user already online is always renewed, even when the count exceeds a since-lowered
        // limit.
        if (existingUserStat == null) {
            // Ny, kontrollera om vi har OK maxantal
            if (onlineUsers.size() < noFloatingLicenses) {
                UserStat userStat = new UserStat();
                userStat.setUserId(userId);
                userStat.setNoRequests(1);
                userStat.setNoRequestsLastPeriod(1);
                userStat.setPerformedWork(true);
                onlineUsers.add(userStat);
                return true;
            } else {
                return false;
            }
        } else {
            // Förnya
            existingUserStat.setPerformedWork(true);
            existingUserStat.setNoRequests(existingUserStat.getNoRequests()+1);
            existingUserStat.setNoRequestsLastPeriod(existingUserStat.getNoRequestsLastPeriod()+1);
            return true;
        }
    }

    /**
     * findUserStat
     * @param userId
     * @return UserStat
     */
    public UserStat findUserStat(String userId) {
        if (userId == null)
            return null;
        for (int i = 0; i < onlineUsers.size(); i++) {
            UserStat us = (UserStat)onlineUsers.elementAt(i);
            if (userId.equals(us.getUserId())) {
                return us;
            }
        }
        return null;
    }

    /**
     * updateOnlineUsers, uppdatera alla licenstagare.
     * @param timeInterval, tid i sekunder från senaste uppdatering.
     */
    public void updateOnlineUsers(int timeInterval) {
        for (int i = 0; i < onlineUsers.size(); i++) {
            UserStat us = (UserStat)onlineUsers.elementAt(i);

            // Fortsätt licens om vi har haft en ny aktivitet?
            if (us.isPerformedWork()) {
                // Uppdatera statistik aktiv tid
                us.setSecondsOnline(us.getSecondsOnline()+timeInterval);
                us.setPerformedWork(false);
                if (timeInterval > 0) {
                    // Integer rate per minute. For example, 30 requests over 120 seconds give 15.
                    // An interval of 0 keeps the previous rate.
                    us.setRequestsPerMinute((us.getNoRequestsLastPeriod()*60)/timeInterval);
                }
                us.setNoRequestsLastPeriod(0);

            // Ta bort licens
            } else {
                onlineUsers.removeElementAt(i);
                // Stepping back keeps the element shifted into slot i from being skipped.
                i--;
            }
        }
     }

    /**
     * getNoFloatingLicenses, hur många är det ?
     * @return int
     */
    public int getNoFloatingLicenses() {
        return noFloatingLicenses;
    }

    /**
     * setNoFloatingLicences
     * @param noLicenses
     */
    public void setNoFloatingLicenses(int noLicenses) {
        noFloatingLicenses = noLicenses;
    }

    /**
     * getNoOnlineUsers, hur många har licenser just nu
     * @return int
     */
    public int getNoOnlineUsers() {
        return onlineUsers.size();
    }

    /**
     * getOnlineUsers:
     * @return Vector
     */
    public Vector getOnlineUsers() {
        // Returns the live vector, so changes by the caller affect the license count.
        return onlineUsers;
    }

    /**
     * setOnlineUsers
     * @param users
     */
    public void setOnlineUsers(Vector users) {
        onlineUsers = users;
    }

}
