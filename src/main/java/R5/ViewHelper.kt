package R5

class ViewHelper
