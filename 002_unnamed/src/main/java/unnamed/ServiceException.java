package unnamed;

/** The server refused to tune the channel (status 530 on setActivePlaylist). */
public class ServiceException extends Exception {
}
